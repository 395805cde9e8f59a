/*
 * Block that supplies field editors; its parent composite must be injected before getParent is
 * called.
 */
package com.zaldetia.myflex.common.ui.blocks;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class FieldEditorsBlock<T_DataType> extends Block<T_DataType>
{
	private Composite parent;

	public FieldEditorsBlock(String title, Form<T_DataType> form)
	{
		super(title, form);
	}
	
	void injectParent(Composite parent)
	{
		this.parent = parent;
	}
	
	protected Composite getParent() {
		// Each call makes a new child composite that fills the width, so every caller gets a fresh
		// container.
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		result.setLayout(new FillLayout());		
		return result;
	}


	
	/**
	 * Returns no editors; subclasses override this to supply them.
	 */
	public FieldEditor[] createFieldEditors() {
		return new FieldEditor[0];
	}


}
