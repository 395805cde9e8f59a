/* Stand-in for the Adobe Flex Builder 3 project API: IMutableActionScriptProjectSettings. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.actionscript;

import com.adobe.flexbuilder.project.IClassPathEntry;

public interface IMutableActionScriptProjectSettings extends IActionScriptProjectSettings {

	void setLibraryPath(IClassPathEntry[] entries);
}
