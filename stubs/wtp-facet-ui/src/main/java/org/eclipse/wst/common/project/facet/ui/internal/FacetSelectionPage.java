/* Stand-in for the WTP facet UI (org.eclipse.wst.common.project.facet.ui): the page of the facet wizard
 * that picks the facet version to add (those not yet installed) or to remove (those installed), and for
 * an install the project's runtime. Written for MyFlex from its callers. */
package org.eclipse.wst.common.project.facet.ui.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;

public class FacetSelectionPage extends WizardPage {

	private final List<IProjectFacetVersion> versions = new ArrayList<IProjectFacetVersion>();

	private final List<IRuntime> runtimes = new ArrayList<IRuntime>();

	private final IFacetedProject.Action.Type type;

	private IFacetedProject facetedProject;

	private org.eclipse.swt.widgets.List versionList;

	private Combo runtimeCombo;

	public FacetSelectionPage(IProject project, IFacetedProject.Action.Type type) {
		super("FacetSelectionPage"); //$NON-NLS-1$
		this.type = type;
		boolean install = type == IFacetedProject.Action.Type.INSTALL;
		setTitle(install ? "Add Project Facet" : "Remove Project Facet");
		setDescription(install ? "Select the facet to add to project " + project.getName() + " and the runtime of the project."
				: "Select the facet to remove from project " + project.getName() + ".");
		try {
			facetedProject = ProjectFacetsManager.create(project);
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
		if (install) {
			for (IProjectFacet facet : ProjectFacetsManager.getProjectFacets()) {
				if (facetedProject == null || !facetedProject.hasProjectFacet(facet)) {
					versions.addAll(facet.getVersions());
				}
			}
			runtimes.addAll(RuntimeManager.getRuntimes());
		} else if (facetedProject != null) {
			versions.addAll(facetedProject.getProjectFacets());
		}
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Project facet:");
		versionList = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		versionList.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (IProjectFacetVersion version : versions) {
			versionList.add(version.getProjectFacet().getLabel() + " " + version.getVersionString()); //$NON-NLS-1$
		}
		versionList.addListener(SWT.Selection, event -> {
			setPageComplete(getVersion() != null);
			getContainer().updateButtons();
		});
		if (type == IFacetedProject.Action.Type.INSTALL) {
			new Label(composite, SWT.NONE).setText("Runtime:");
			runtimeCombo = new Combo(composite, SWT.READ_ONLY);
			runtimeCombo.add("<None>");
			for (IRuntime runtime : runtimes) {
				runtimeCombo.add(runtime.getLocalizedName());
			}
			IRuntime primary = facetedProject == null ? null : facetedProject.getPrimaryRuntime();
			runtimeCombo.select(runtimes.indexOf(primary) + 1);
		}
		setControl(composite);
	}

	/** @return the selected facet version, or null */
	public IProjectFacetVersion getVersion() {
		int index = versionList == null ? -1 : versionList.getSelectionIndex();
		return index < 0 ? null : versions.get(index);
	}

	/** @return the selected runtime, or null */
	public IRuntime getRuntime() {
		int index = runtimeCombo == null ? 0 : runtimeCombo.getSelectionIndex();
		return index <= 0 ? null : runtimes.get(index - 1);
	}
}
