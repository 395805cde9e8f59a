/*
 * Builds the settings page for an example project, which holds a single block of example
 * generation options.
 */
package com.zaldetia.myflex.cdb.ui.internal.facets;

import com.zaldetia.myflex.cdb.core.ExampleGenerationOptionsData;
import com.zaldetia.myflex.cdb.ui.blocks.ExampleGenerationOptionsBlock;
import com.zaldetia.myflex.common.ui.blocks.MyFlexPage;

public class InstallExamplePage extends MyFlexPage {

	public InstallExamplePage() {
		super("InstallCDBExamplePage", "Clear Data Builder Example Project", GRID);
		noDefaultAndApplyButton();
	}
		
	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.blocks.MyFlexPage#createFieldEditors()
	 */
	@Override
	protected void createFieldEditors() {
		// The block wraps the form that getForm returns for ExampleGenerationOptionsData, which is
		// the only data class this page uses.
		addBlock(new ExampleGenerationOptionsBlock(getForm(ExampleGenerationOptionsData.class)));
	}
}
