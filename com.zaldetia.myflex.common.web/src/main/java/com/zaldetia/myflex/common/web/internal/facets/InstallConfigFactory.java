package com.zaldetia.myflex.common.web.internal.facets;

import com.zaldetia.myflex.common.ui.blocks.FormsCollection;
import com.zaldetia.myflex.common.web.forms.FlexApplicationSettingsData;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyData;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;

/**
 * The install config is a FormsCollection holding both setting forms, which the wizard pages share
 * while the facet is installed.
 */
public class InstallConfigFactory implements IActionConfigFactory {

    /**
     * Creates <b>FormsCollection</b> containing all forms temporarily
     * used in this wizard and possibly attached to corresponding Wizard Pages
     * @throws CoreException 
     */
    public Object create() throws CoreException {
        FormsCollection formsCollection = new FormsCollection();

        formsCollection.addForm(RemotingTechnologyData.class);
        formsCollection.addForm(FlexApplicationSettingsData.class);
        
        return formsCollection;
    }

}
