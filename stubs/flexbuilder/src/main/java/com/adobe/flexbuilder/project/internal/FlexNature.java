/* Stand-in for Adobe Flex Builder 3: its project natures (flexnature, actionscriptnature, flexlibnature), which only mark a project. Written for MyFlex; not Adobe's code. */
package com.adobe.flexbuilder.project.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class FlexNature implements IProjectNature {

	private IProject project;

	public void configure() {
	}

	public void deconfigure() {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
