/*
 * Supplies a titled form block with four text editors for the Flex application's main file, source
 * folder, libraries folder and output folder. It also registers a form validator that runs
 * Validators.checkIsRelativePath on the same four values, read from FlexApplicationSettingsData.
 */
package com.zaldetia.myflex.common.web.ui.blocks;

import com.zaldetia.myflex.common.ui.blocks.FieldEditorsBlock;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.common.ui.blocks.Validators;
import com.zaldetia.myflex.common.web.forms.FlexApplicationSettingsData;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;

public class FlexApplicationSettingsBlock extends
		FieldEditorsBlock<FlexApplicationSettingsData> {

	public FlexApplicationSettingsBlock(Form<FlexApplicationSettingsData> form) {
		super("Flex Application Settings", form);
		// The constructor registers this validator once, before any editor exists. It reads the
		// four values from the form data, not from the editors, and passes each check the same
		// label its editor shows.
		form.addValidator(new Form.Validator<FlexApplicationSettingsData>() {
			@Override
			public void validateForm(FlexApplicationSettingsData data,
					Form.ValidationResult result) {
				String mainApplicationFileName = data.getMainApplicationFile();
				String mainSourceFolderName = data.getMainSourceFolder();
				String mainLibsFolderName = data.getMainLibsFolder();
				String outputFolderName = data.getOutputFolder();
				Validators.checkIsRelativePath("Main Application File",
						mainApplicationFileName);
				Validators.checkIsRelativePath("Main Source Folder",
						mainSourceFolderName);
				Validators.checkIsRelativePath("Main Libraries Folder",
						mainLibsFolderName);
				Validators.checkIsRelativePath("Output folder", outputFolderName);
			}
		});
	}

	@Override
	public FieldEditor[] createFieldEditors() {
		// Each editor's preference name matches a FlexApplicationSettingsData getter
		// (mainApplicationFile for getMainApplicationFile), and all four editors share the
		// composite returned by getParent().
		StringFieldEditor mainApplicationFileEditor = new StringFieldEditor(
				"mainApplicationFile", "Main Application File", getParent());
		StringFieldEditor mainSourceFolderEditor = new StringFieldEditor(
				"mainSourceFolder", "Main Source Folder", getParent());
		StringFieldEditor mainLibsFolderEditor = new StringFieldEditor(
				"mainLibsFolder", "Main Libraries Folder", getParent());
		StringFieldEditor outputFolderEditor = new StringFieldEditor(
				"outputFolder", "Output folder", getParent());
		return new FieldEditor[] { mainApplicationFileEditor,
				mainSourceFolderEditor, mainLibsFolderEditor,
				outputFolderEditor };
	}

}
