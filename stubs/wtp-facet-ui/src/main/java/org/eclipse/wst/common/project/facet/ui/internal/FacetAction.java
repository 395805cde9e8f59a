/* Stand-in for the WTP facet UI (org.eclipse.wst.common.project.facet.ui): the project popup actions
 * "Add Project Facet..." and "Remove Project Facet...". Written for MyFlex from its callers. */
package org.eclipse.wst.common.project.facet.ui.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;

/**
 * Opens the facet wizard on the selected project: the add action installs a facet, the remove action
 * uninstalls one.
 */
public class FacetAction implements IObjectActionDelegate {

	private IProject project;

	private IWorkbenchPart part;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		part = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		project = null;
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof IAdaptable) {
				project = ((IAdaptable) element).getAdapter(IProject.class);
			}
		}
		action.setEnabled(project != null && project.isOpen());
	}

	public void run(IAction action) {
		IFacetedProject.Action.Type type = action.getId().endsWith("removeFacet") //$NON-NLS-1$
				? IFacetedProject.Action.Type.UNINSTALL : IFacetedProject.Action.Type.INSTALL;
		new WizardDialog(part.getSite().getShell(), new FacetWizard(project, type)).open();
	}
}
