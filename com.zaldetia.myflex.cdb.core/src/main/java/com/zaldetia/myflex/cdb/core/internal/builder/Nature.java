/*
 * Project nature that adds the builder com.zaldetia.myflex.cdb.core.builder to its project when
 * configured and removes it on deconfigure, acting on the project given through setProject.
 */
package com.zaldetia.myflex.cdb.core.internal.builder;

import com.zaldetia.myflex.util.Natures;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Adds the builder to the project automatically.
 */
public class Nature implements IProjectNature {

	public static final String NATURE_ID = "com.zaldetia.myflex.cdb.core.nature"; //$NON-NLS-1$
	private IProject project;

	/**
	 * Eclipse calls setProject before configure or deconfigure, so project is set by the time
	 * either method runs.
	 */
	public void configure() throws CoreException {
		Natures.addBuilder(getProject(), "com.zaldetia.myflex.cdb.core.builder", true); //$NON-NLS-1$
	}

	public void deconfigure() throws CoreException {
		Natures.removeBuilder(getProject(), "com.zaldetia.myflex.cdb.core.builder"); //$NON-NLS-1$
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

}
