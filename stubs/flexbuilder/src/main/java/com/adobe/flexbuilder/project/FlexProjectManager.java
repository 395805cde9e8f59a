/* Stand-in for the Adobe Flex Builder 3 project API: FlexProjectManager. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.internal.ActionScriptProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Finds the Flex Builder project behind an Eclipse project: an open project with a Flex Builder
 * nature and its .actionScriptProperties settings file.
 */
public final class FlexProjectManager {

	public static final String FLEX_NATURE = "com.adobe.flexbuilder.project.flexnature"; //$NON-NLS-1$
	public static final String ACTIONSCRIPT_NATURE = "com.adobe.flexbuilder.project.actionscriptnature"; //$NON-NLS-1$
	public static final String FLEX_LIBRARY_NATURE = "com.adobe.flexbuilder.project.flexlibnature"; //$NON-NLS-1$

	private FlexProjectManager() {
	}

	/**
	 * @return the ActionScript, Flex or Flex library project, or null when the project is none of them
	 */
	public static IActionScriptProject getActionScriptOrFlexProject(IProject project) {
		if (project == null || !project.isOpen() || !project.getFile(ActionScriptProject.SETTINGS_FILE).exists()) {
			return null;
		}
		try {
			if (!project.hasNature(ACTIONSCRIPT_NATURE) && !project.hasNature(FLEX_NATURE) && !project.hasNature(FLEX_LIBRARY_NATURE)) {
				return null;
			}
			boolean library = project.hasNature(FLEX_LIBRARY_NATURE)
					|| project.getFile(ActionScriptProject.LIBRARY_SETTINGS_FILE).exists();
			return library ? new ActionScriptProject.Library(project) : new ActionScriptProject(project);
		} catch (CoreException e) {
			return null;
		}
	}
}
