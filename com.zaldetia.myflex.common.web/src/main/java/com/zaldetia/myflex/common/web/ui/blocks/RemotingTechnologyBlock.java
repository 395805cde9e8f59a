/*
 * Builds a form block with three inputs: a switch that turns remoting on or off, a remoting
 * technology picked from RemotingTechnologyEnum, and a WAR file path. A form validator and a form
 * change listener both test one condition, remoting on and a technology other than OPEN_AMF. The
 * validator uses it to decide whether the WAR path is checked, and the listener uses it to decide
 * whether the WAR editor is enabled.
 */
package com.zaldetia.myflex.common.web.ui.blocks;

import com.zaldetia.myflex.common.ui.blocks.EnumerationFieldEditor;
import com.zaldetia.myflex.common.ui.blocks.FieldEditorsBlock;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.common.ui.blocks.Validators;
import com.zaldetia.myflex.common.ui.preference.UseFieldEditor;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyData;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class RemotingTechnologyBlock extends
		FieldEditorsBlock<RemotingTechnologyData> {

	public RemotingTechnologyBlock(Form<RemotingTechnologyData> form) {
		super("Remoting Technology", form);
		form.addValidator(new Form.Validator<RemotingTechnologyData>() {
			@Override
			public void validateForm(RemotingTechnologyData data,
					Form.ValidationResult result) {
				// With remoting off, or with OPEN_AMF chosen, the WAR path is checked neither for
				// existence nor for being a zip archive.
				if (data.getUseRemoting()
						&& data.getRemotingTechnology() != RemotingTechnologyEnum.OPEN_AMF) {
					File serverWarFile = data.getPathToWar();
					Validators.checkFileExists("Path to WAR file", serverWarFile);
					Validators.checkIsZipArchieve("Path to WAR file", serverWarFile);
				}
			}
		});
	}

	@Override
	public FieldEditor[] createFieldEditors() {
		final UseFieldEditor useRemotingEditor = new UseFieldEditor(
				"useRemoting", "Use Remoting", getParent());

		Composite enumeratorParent = getParent();
		final EnumerationFieldEditor remotingTechnologyEditor = new EnumerationFieldEditor(
				"remotingTechnology", "Remoting Technology", 1,
				RemotingTechnologyEnum.class, enumeratorParent);

		// Held final so the listener below can pass this same composite to setEnabled.
		final Composite fileFieldParent = getParent();
		final FileFieldEditor pathToWarEditor = new FileFieldEditor(
				"pathToWar", "Path to WAR file", fileFieldParent);

		// Only the technology editor is attached to the use-remoting editor. The WAR editor's
		// enabled state comes from the change listener instead.
		useRemotingEditor.addFieldEditor(remotingTechnologyEditor,
				enumeratorParent);
		// Fires on every form change and rereads both values from the form data. For example,
		// useRemoting true with OPEN_AMF disables the WAR field, which matches the validator
		// skipping that path.
		getForm().addChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				RemotingTechnologyEnum value = getForm().getData()
						.getRemotingTechnology();
				pathToWarEditor.setEnabled(getForm().getData().getUseRemoting()
						&& value != RemotingTechnologyEnum.OPEN_AMF,
						fileFieldParent);
			}
		});

		return new FieldEditor[] { useRemotingEditor, remotingTechnologyEditor,
				pathToWarEditor };
	}

}
