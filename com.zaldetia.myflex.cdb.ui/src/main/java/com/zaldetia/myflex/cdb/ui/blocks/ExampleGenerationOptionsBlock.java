/*
 * Builds a block with a single checkbox bound to the installDatabase property.
 */
package com.zaldetia.myflex.cdb.ui.blocks;

import com.zaldetia.myflex.cdb.core.ExampleGenerationOptionsData;
import com.zaldetia.myflex.common.ui.blocks.FieldEditorsBlock;
import com.zaldetia.myflex.common.ui.blocks.Form;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;

public class ExampleGenerationOptionsBlock extends FieldEditorsBlock<ExampleGenerationOptionsData> {
	public ExampleGenerationOptionsBlock(Form<ExampleGenerationOptionsData> form) {
		// The title is an empty string, where the other blocks pass a name.
		super("", form);
	}

	public FieldEditor[] createFieldEditors()
	{
		final BooleanFieldEditor installDatabaseEditor = new BooleanFieldEditor("installDatabase", "Install Example database", getParent());
		return new FieldEditor[] { installDatabaseEditor };
	}
}
