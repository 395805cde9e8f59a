/* Stand-in for the WTP facet UI (org.eclipse.wst.common.project.facet.ui): the wizard that installs a
 * facet on a project with the wizard pages its install action contributes, or uninstalls an installed
 * facet. Written for MyFlex from its callers. */
package org.eclipse.wst.common.project.facet.ui.internal;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.wst.common.project.facet.core.IActionDefinition;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.ui.IFacetWizardPage;
import org.eclipse.wst.common.project.facet.ui.IWizardContext;

/**
 * First page: the facet version (and for an install, the project's runtime); then the pages that the
 * extensions of <code>org.eclipse.wst.common.project.facet.ui.wizardPages</code> contribute to the
 * version's install action, each given the action's configuration object. Finish stores the pages
 * into that object and runs the action through the facet core.
 */
public class FacetWizard extends Wizard implements IWizardContext {

	private static final String PLUGIN_ID = "org.eclipse.wst.common.project.facet.ui"; //$NON-NLS-1$

	private final IProject project;

	private final IFacetedProject.Action.Type type;

	private final FacetSelectionPage selectionPage;

	private final List<IFacetWizardPage> facetPages = new ArrayList<IFacetWizardPage>();

	private IProjectFacetVersion pagesVersion;

	private Object config;

	public FacetWizard(IProject project, IFacetedProject.Action.Type type) {
		this.project = project;
		this.type = type;
		setWindowTitle(type == IFacetedProject.Action.Type.INSTALL ? "Add Project Facet" : "Remove Project Facet");
		setNeedsProgressMonitor(true);
		// the pages of the install action follow the first page
		setForcePreviousAndNextButtons(type == IFacetedProject.Action.Type.INSTALL);
		selectionPage = new FacetSelectionPage(project, type);
		addPage(selectionPage);
	}

	public IWizardPage getNextPage(IWizardPage page) {
		if (page == selectionPage) {
			preparePages();
			return facetPages.isEmpty() ? null : facetPages.get(0);
		}
		int index = facetPages.indexOf(page);
		return index >= 0 && index + 1 < facetPages.size() ? facetPages.get(index + 1) : null;
	}

	public IWizardPage getPreviousPage(IWizardPage page) {
		int index = facetPages.indexOf(page);
		return index > 0 ? facetPages.get(index - 1) : index == 0 ? selectionPage : null;
	}

	public boolean canFinish() {
		if (!selectionPage.isPageComplete()) {
			return false;
		}
		preparePages();
		for (IFacetWizardPage page : facetPages) {
			if (page.getControl() == null || !page.isPageComplete()) {
				return false;
			}
		}
		return true;
	}

	/** Makes the configuration object and the contributed pages of the selected version's install action. */
	private void preparePages() {
		IProjectFacetVersion version = selectionPage.getVersion();
		if (version == pagesVersion || type != IFacetedProject.Action.Type.INSTALL) {
			return;
		}
		disposePages();
		pagesVersion = version;
		config = null;
		selectionPage.setErrorMessage(null);
		try {
			IFacetedProject facetedProject = ProjectFacetsManager.create(project);
			IActionDefinition action = version.getActionDefinition(facetedProject == null
					? Collections.<IProjectFacetVersion>emptySet() : facetedProject.getProjectFacets(), type);
			config = action.createConfigObject(version, project.getName());
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID, "wizardPages"); //$NON-NLS-1$
			for (int i = 0; i < elements.length; i++) {
				if (!action.getId().equals(elements[i].getAttribute("action"))) { //$NON-NLS-1$
					continue;
				}
				IConfigurationElement[] pages = elements[i].getChildren("page"); //$NON-NLS-1$
				for (int j = 0; j < pages.length; j++) {
					IFacetWizardPage page = (IFacetWizardPage) pages[j].createExecutableExtension("class"); //$NON-NLS-1$
					page.setWizard(this);
					page.setWizardContext(this);
					page.setConfig(config);
					facetPages.add(page);
				}
			}
		} catch (CoreException e) {
			selectionPage.setErrorMessage(e.getMessage());
		}
	}

	private void disposePages() {
		for (IFacetWizardPage page : facetPages) {
			page.dispose();
		}
		facetPages.clear();
	}

	public boolean performFinish() {
		for (IFacetWizardPage page : facetPages) {
			page.transferStateToConfig();
		}
		final IProjectFacetVersion version = selectionPage.getVersion();
		final IRuntime runtime = selectionPage.getRuntime();
		try {
			getContainer().run(true, false, monitor -> {
				try {
					IFacetedProject facetedProject = ProjectFacetsManager.create(project, true, monitor);
					if (type == IFacetedProject.Action.Type.INSTALL) {
						if (runtime != null && !runtime.equals(facetedProject.getPrimaryRuntime())) {
							facetedProject.addTargetedRuntime(runtime, monitor);
							facetedProject.setPrimaryRuntime(runtime, monitor);
						}
						facetedProject.installProjectFacet(version, config, monitor);
					} else {
						facetedProject.uninstallProjectFacet(version, version.createActionConfig(type, project.getName()), monitor);
					}
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			IStatus status = cause instanceof CoreException ? ((CoreException) cause).getStatus()
					: new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(cause), cause);
			ErrorDialog.openError(getShell(), getWindowTitle(), (type == IFacetedProject.Action.Type.INSTALL
					? "The facet could not be added: " : "The facet could not be removed: ") + version, status);
		} catch (InterruptedException e) {
			// not cancelable
		}
		return false;
	}

	public void dispose() {
		disposePages();
		super.dispose();
	}
}
