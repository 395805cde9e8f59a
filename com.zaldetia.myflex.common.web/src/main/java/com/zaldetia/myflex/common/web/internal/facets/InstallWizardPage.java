/*
 * Supplies the facet install wizard page titled "Flex Web Project", laid out in a grid, without
 * the default and apply buttons. It shows the remoting-technology block above the Flex application
 * settings block, each bound to its form from the shared collection.
 */
package com.zaldetia.myflex.common.web.internal.facets;

import com.zaldetia.myflex.common.ui.blocks.MyFlexPage;
import com.zaldetia.myflex.common.web.forms.FlexApplicationSettingsData;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyData;
import com.zaldetia.myflex.common.web.ui.blocks.FlexApplicationSettingsBlock;
import com.zaldetia.myflex.common.web.ui.blocks.RemotingTechnologyBlock;

import org.eclipse.wst.common.project.facet.ui.IFacetWizardPage;

public class InstallWizardPage extends MyFlexPage implements IFacetWizardPage {

    public InstallWizardPage() {
        super("InstallWizardPage", "Flex Web Project", GRID);

        noDefaultAndApplyButton();
    }
    
    @Override
    protected void createFieldEditors() {
        addBlock(new RemotingTechnologyBlock(getForm(RemotingTechnologyData.class)));
        addBlock(new FlexApplicationSettingsBlock(getForm(FlexApplicationSettingsData.class)));
    }

}
