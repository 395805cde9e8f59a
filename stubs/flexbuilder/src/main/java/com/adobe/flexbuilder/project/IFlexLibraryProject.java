/* Stand-in for the Adobe Flex Builder 3 project API: IFlexLibraryProject. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

/** A Flex library project: its settings add .flexLibProperties. */
public interface IFlexLibraryProject extends IActionScriptProject {
}
