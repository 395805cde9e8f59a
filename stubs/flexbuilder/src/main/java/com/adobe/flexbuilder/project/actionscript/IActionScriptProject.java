/* Stand-in for the Adobe Flex Builder 3 project API: IActionScriptProject. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.actionscript;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** An ActionScript or Flex project with its settings in .actionScriptProperties. */
public interface IActionScriptProject {

	/** @return the settings as the project's files hold them now */
	IActionScriptProjectSettings getProjectSettings();

	/** @return a copy of the settings to change and give back to {@link #setProjectDescription} */
	IMutableActionScriptProjectSettings getProjectSettingsClone();

	/** Writes the changed settings into the project's .actionScriptProperties. */
	void setProjectDescription(IMutableActionScriptProjectSettings settings, IProgressMonitor monitor) throws CoreException;
}
