/*
 * Supplies the configuration object for the facet install action: a FormsCollection with the
 * database connection form class registered first and the deployment options form class second.
 */
package com.zaldetia.myflex.cdb.core.internal.facets;

import com.zaldetia.myflex.cdb.core.DatabaseConnectionData;
import com.zaldetia.myflex.cdb.core.DeploymentOptionsData;
import com.zaldetia.myflex.common.ui.blocks.FormsCollection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;

public class InstallConfigFactory implements IActionConfigFactory {

	public Object create() throws CoreException {
		FormsCollection formsCollection = new FormsCollection();
		formsCollection.addForm(DatabaseConnectionData.class);
		formsCollection.addForm(DeploymentOptionsData.class);
		return formsCollection;
	}
}
