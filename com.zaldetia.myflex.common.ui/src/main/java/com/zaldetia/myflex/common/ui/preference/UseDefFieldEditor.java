package com.zaldetia.myflex.common.ui.preference;

import org.eclipse.swt.widgets.Composite;

/**
 * "Use default" check box: the field editors depending on it are enabled while it is not checked.
 */
public class UseDefFieldEditor extends UseFieldEditor {

	public UseDefFieldEditor(String name, String label, Composite parent) {
		super(name, label, parent);
	}

	/**
	 * Inverted: dependents are enabled only while "use default" is unchecked.
	 */
	protected boolean isUsed() {
		return !getBooleanValue();
	}
}
