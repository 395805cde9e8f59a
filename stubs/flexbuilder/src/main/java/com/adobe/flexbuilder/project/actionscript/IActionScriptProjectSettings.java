/* Stand-in for the Adobe Flex Builder 3 project API: IActionScriptProjectSettings. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.actionscript;

import com.adobe.flexbuilder.project.IClassPathEntry;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;

public interface IActionScriptProjectSettings {

	/** @return the library path as the settings file lists it, the SDK as one entry */
	IClassPathEntry[] getLibraryPath();

	/** @return the library path the compiler gets: the SDK entry replaced by the SDK's libraries */
	IClassPathEntry[] computeCompilerLibraryPath();

	/** @return the Flex SDK of the project, or null when none is set up */
	IFlexSDK getFlexSDK();
}
