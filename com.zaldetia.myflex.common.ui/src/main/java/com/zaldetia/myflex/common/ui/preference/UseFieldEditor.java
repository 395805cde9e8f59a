package com.zaldetia.myflex.common.ui.preference;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Check box that enables the field editors depending on it while it is checked.
 */
public class UseFieldEditor extends BooleanFieldEditor {

	/**
	 * Each dependent editor is kept with the composite it was created in, because
	 * FieldEditor.setEnabled needs that parent. The map keeps insertion order.
	 */
	private final Map<FieldEditor, Composite> dependents = new LinkedHashMap<FieldEditor, Composite>();

	/**
	 * The last value passed to setEnabled. While it is false, dependents stay disabled whatever
	 * the check box value is.
	 */
	private boolean enabled = true;

	public UseFieldEditor(String name, String label, Composite parent) {
		super(name, label, parent);
	}

	/**
	 * Makes the field editor depend on this check box.
	 * @param fieldEditor the dependent field editor
	 * @param parent the parent composite of the dependent field editor
	 */
	public void addFieldEditor(FieldEditor fieldEditor, Composite parent) {
		// Applies the current state at once, so an editor added after loading starts out correct.
		dependents.put(fieldEditor, parent);
		updateDependents();
	}

	/**
	 * @return <code>true</code> if the dependent field editors are to be enabled
	 */
	protected boolean isUsed() {
		return getBooleanValue();
	}

	/**
	 * Called after every load, value change and enable change so dependents never lag behind the
	 * check box.
	 */
	private void updateDependents() {
		for (Map.Entry<FieldEditor, Composite> dependent : dependents.entrySet()) {
			dependent.getKey().setEnabled(enabled && isUsed(), dependent.getValue());
		}
	}

	protected void doLoad() {
		super.doLoad();
		updateDependents();
	}

	protected void doLoadDefault() {
		super.doLoadDefault();
		updateDependents();
	}

	protected void valueChanged(boolean oldValue, boolean newValue) {
		super.valueChanged(oldValue, newValue);
		updateDependents();
	}

	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		this.enabled = enabled;
		updateDependents();
	}
}
