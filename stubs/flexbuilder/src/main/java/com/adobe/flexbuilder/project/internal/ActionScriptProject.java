/* Stand-in for Adobe Flex Builder 3: the ActionScript, Flex and Flex library projects behind IActionScriptProject. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.internal;

import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProjectSettings;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ActionScriptProject implements IActionScriptProject {

	public static final String SETTINGS_FILE = ".actionScriptProperties"; //$NON-NLS-1$
	public static final String LIBRARY_SETTINGS_FILE = ".flexLibProperties"; //$NON-NLS-1$

	private final IProject project;

	public ActionScriptProject(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	public IActionScriptProjectSettings getProjectSettings() {
		return new ProjectSettings(this);
	}

	public IMutableActionScriptProjectSettings getProjectSettingsClone() {
		return new ProjectSettings(this);
	}

	public void setProjectDescription(IMutableActionScriptProjectSettings settings, IProgressMonitor monitor) throws CoreException {
		((ProjectSettings) settings).save(project.getFile(SETTINGS_FILE), monitor);
	}

	/** A Flex library project. */
	public static class Library extends ActionScriptProject implements IFlexLibraryProject {

		public Library(IProject project) {
			super(project);
		}
	}
}
