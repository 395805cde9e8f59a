/*
 * Context-menu action that generates Ant build files for the selected Flex projects by scheduling
 * one background job per project. The selection callback stores the project set and enables the
 * action only when SelectionUtil accepts it as Flex projects. run then reads the template
 * preferences and hands each project, together with the chosen template paths, to a Flex2AntJob.
 * selectionChanged must have run before run, since run iterates the stored set.
 */
package com.zaldetia.myflex.fx2ant.ui.internal.actions;

import com.zaldetia.myflex.fx2ant.core.Flex2AntJob;
import com.zaldetia.myflex.fx2ant.ui.internal.Fx2AntUiPlugin;
import com.zaldetia.myflex.fx2ant.ui.internal.preferences.PreferencesConstants;
import com.zaldetia.myflex.misc.SelectionUtil;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class BuildFileGenerateAction implements IObjectActionDelegate {

	/**
	 * Projects from the last selection; replaced on every selectionChanged call and read by run.
	 */
	private Set<IProject> projects;

	@Override
	public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {
	}

	@Override
	public void run(final IAction action) {

		final Iterator<IProject> it = projects.iterator();
		while (it.hasNext()) {
			IPreferenceStore preferenceStore = Fx2AntUiPlugin.getDefault().getPreferenceStore();
			// A true use-default flag yields null instead of the stored path: with
			// USE_DEFAULT_SELF_INIT true, selfInitPath is null whatever TEMPLATE_SELF_INIT holds;
			// with it false, the stored string is passed, which may be empty.
			String selfInitPath = preferenceStore.getBoolean(PreferencesConstants.USE_DEFAULT_SELF_INIT) ? null : preferenceStore
			        .getString(PreferencesConstants.TEMPLATE_SELF_INIT);
			String appBuildPath = preferenceStore.getBoolean(PreferencesConstants.USE_DEFAULT_APP_BUILD) ? null : preferenceStore
					.getString(PreferencesConstants.TEMPLATE_APP_BUILD);
			String libBuildPath = preferenceStore.getBoolean(PreferencesConstants.USE_DEFAULT_LIB_BUILD) ? null : preferenceStore
					.getString(PreferencesConstants.TEMPLATE_LIB_BUILD);
			String flexConfigPath = preferenceStore.getBoolean(PreferencesConstants.USE_DEFAULT_FLEX_CONFIG) ? null : preferenceStore
					.getString(PreferencesConstants.TEMPLATE_FLEX_CONFIG);
			String clearBIConfigPath = preferenceStore.getBoolean(PreferencesConstants.USE_DEFAULT_CLEARBI_CONFIG) ? null : preferenceStore
					.getString(PreferencesConstants.TEMPLATE_CLEARBI_CONFIG);
			String moduleBuildPath = preferenceStore.getBoolean(PreferencesConstants.USE_DEFAULT_MODULE_BUILD) ? null : preferenceStore
					.getString(PreferencesConstants.TEMPLATE_MODULE_BUILD);
			
			// it.next() is called exactly once per pass, after the six paths are worked out;
			// schedule() returns at once and the job does its work in the background.
			Flex2AntJob job = new Flex2AntJob(it.next(), selfInitPath, appBuildPath, libBuildPath, flexConfigPath, clearBIConfigPath, moduleBuildPath); 
			job.schedule();
		}
	}

	@Override
	public void selectionChanged(final IAction action, final ISelection selection) {
		projects = SelectionUtil.getProjectBySelection(selection);
		// The set is stored whether or not it passes; only the enabled state of the action depends
		// on the Flex project check.
		boolean enable = SelectionUtil.isFlexProjects(projects);
		action.setEnabled(enable);
		if (!enable) {
			return;
		}

	}

}
