/* Stand-in for the WTP facet UI (org.eclipse.wst.common.project.facet.ui): a wizard page that a facet
 * contributes to the page sequence of adding that facet. Written for MyFlex from its callers. */
package org.eclipse.wst.common.project.facet.ui;

import org.eclipse.jface.wizard.IWizardPage;

public interface IFacetWizardPage extends IWizardPage {

	/** Hands the page the wizard it is shown in, for the facets being added. */
	void setWizardContext(IWizardContext context);

	/** Hands the page the configuration object of its facet's install action. */
	void setConfig(Object config);

	/** Stores what the page shows into the configuration object. */
	void transferStateToConfig();
}
