/*
 * Lets the user toggle the logger dependency on the selected projects by scheduling one background
 * `ToggleLoggerDependencyJob` per project. `selectionChanged` must run before `run`, because `run`
 * iterates the set it stores.
 */
package com.zaldetia.myflex.log4fx.ui.internal.action;

import com.zaldetia.myflex.log4fx.core.ToggleLoggerDependencyJob;
import com.zaldetia.myflex.misc.SelectionUtil;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ToggleLoggerDependencyAction implements IObjectActionDelegate {
	
	/**
	 * Holds the projects from the latest selection. It stays null until the first selection
	 * change.
	 */
	private Set<IProject> projects;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {

		for (Iterator<IProject> it = projects.iterator(); it.hasNext();) {
			IProject project = it.next();
			ToggleLoggerDependencyJob job = new ToggleLoggerDependencyJob(project);
			job.schedule();
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {
		projects = SelectionUtil.getProjectBySelection(selection);
		// The action is enabled only when `SelectionUtil.isFlexProjects` accepts the whole set.
		action.setEnabled(SelectionUtil.isFlexProjects(projects));
	}

}
