/*
 * Builds the settings page for a new project from two option blocks, deployment options and a
 * database connection, and each block is bound to its own form object.
 */
package com.zaldetia.myflex.cdb.ui.internal.facets;

import com.zaldetia.myflex.cdb.core.DatabaseConnectionData;
import com.zaldetia.myflex.cdb.core.DeploymentOptionsData;
import com.zaldetia.myflex.cdb.ui.blocks.DatabaseConnectionBlock;
import com.zaldetia.myflex.cdb.ui.blocks.DeploymentOptionsBlock;
import com.zaldetia.myflex.common.ui.blocks.MyFlexPage;

public class InstallClearDataBuilderPage extends MyFlexPage {

	public InstallClearDataBuilderPage() {
		super("InstallClearDataBuilderPage", "Clear Data Builder Project", GRID);
		noDefaultAndApplyButton();
	}
	
	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.blocks.MyFlexPage#createFieldEditors()
	 */
	@Override
	protected void createFieldEditors() {		
		// The deployment options block is added before the database connection block. Each block
		// wraps the form that getForm returns for its data class.
		addBlock(new DeploymentOptionsBlock(getForm(DeploymentOptionsData.class)));
		addBlock(new DatabaseConnectionBlock(getForm(DatabaseConnectionData.class)));
	}

}
