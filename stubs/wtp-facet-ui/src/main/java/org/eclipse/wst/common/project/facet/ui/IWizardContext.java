/* Stand-in for the WTP facet UI (org.eclipse.wst.common.project.facet.ui): the wizard a facet wizard
 * page is shown in. Written for MyFlex from its callers. */
package org.eclipse.wst.common.project.facet.ui;

public interface IWizardContext {
}
