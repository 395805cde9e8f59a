/*
 * Preference page where the user picks custom XSL templates for the generated build files, shown
 * only when the license grants the Fx2Ant capability. Each of four templates gets a use-default
 * checkbox editor followed by a file chooser that is registered with that checkbox and validates
 * only while the box is cleared. Values go to the plug-in's preference store under the keys the
 * generate action reads, so a path saved here is the one that action hands to its job.
 */
package com.zaldetia.myflex.fx2ant.ui.internal.preferences;

import com.zaldetia.myflex.common.ui.preference.UseDefFieldEditor;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.fx2ant.ui.internal.Fx2AntUiPlugin;
import com.zaldetia.myflex.fx2ant.ui.internal.Messages;
import com.zaldetia.myflex.license.core.MyFlexLicenses;
import com.zaldetia.myflex.license.ui.util.LicenseWarningBlock;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage{

	/**
	 * Extension every custom template must have; compared ignoring case, so a name ending in .XSL
	 * passes too.
	 */
	private static final String EXTENSION_XSL = "xsl"; //$NON-NLS-1$ 
	
	public PreferencePage() {
		// GRID lays the editors out in a grid; setting the store here makes every field editor
		// load from and save to it.
		super(GRID);
		setPreferenceStore(Fx2AntUiPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.PreferencePage_description);
	}
	
	
	@Override
	protected Control createContents(Composite parent) {
		// Without the capability only a warning block is shown, and no field editors are created,
		// since createFieldEditors is reached through super.createContents.
		if(!MyFlexLicenses.isCapabilityEnabled(MyFlex.CAPABILITY_FX2ANT.getCapabilityId()))
			return new LicenseWarningBlock(MyFlex.CAPABILITY_FX2ANT).createControl(parent);
		return super.createContents(parent);
    }
	
	@Override
	protected void createFieldEditors() {
		// Each checkbox editor is created before its file editor, because the factory method needs
		// it both to register the file editor and to read in checkState.
		final UseDefFieldEditor udfeBuildApp = new UseDefFieldEditor(PreferencesConstants.USE_DEFAULT_APP_BUILD,
				 Messages.PreferencePage_fieldUseDefaultAppBuild, getFieldEditorParent());
		addField(udfeBuildApp);
		addField(createBuildAppFieldEditor(udfeBuildApp));
		
		final UseDefFieldEditor udfeBuildLib = new UseDefFieldEditor(PreferencesConstants.USE_DEFAULT_LIB_BUILD,
				 Messages.PreferencePage_fieldUseDefaultLibBuild, getFieldEditorParent());
		addField(udfeBuildLib);
		addField(createBuildLibFieldEditor(udfeBuildLib));
		

		final UseDefFieldEditor udfeBuildSelfInit = new UseDefFieldEditor(PreferencesConstants.USE_DEFAULT_SELF_INIT,
				 Messages.PreferencePage_fieldUseDefaultSelfInit, getFieldEditorParent());
		addField(udfeBuildSelfInit);
		addField(createBuildSelfInitFieldEditor(udfeBuildSelfInit));


		final UseDefFieldEditor udfeFlexConfig = new UseDefFieldEditor(PreferencesConstants.USE_DEFAULT_FLEX_CONFIG,
				 Messages.PreferencePage_fieldUseDefaultFlexConfig, getFieldEditorParent());
		addField(udfeFlexConfig);
		addField(createFlexConfigFieldEditor(udfeFlexConfig));

	}

	/**
	 * Builds the file editor for the application template; the true argument asks FileFieldEditor
	 * to require an absolute path.
	 */
	private FieldEditor createBuildAppFieldEditor(final UseDefFieldEditor useDefFieldEditor) {
		Composite resultParent = getFieldEditorParent();
		FileFieldEditor result = new FileFieldEditor(PreferencesConstants.TEMPLATE_APP_BUILD,
				Messages.PreferencePage_fieldAppBuild, true, resultParent) {
			@Override
			public boolean checkState()
			{
				// While the checkbox is set, any text is accepted. With it cleared, the base check
				// runs first, then the extension: C:/t/app.xsl passes, C:/t/app.xml fails and the
				// error text set below applies.
				if(!useDefFieldEditor.getBooleanValue()){
			    	if(!super.checkState()){
			    		return false;
			    	}
					// getFileExtension returns null for a name without a dot, and
					// equalsIgnoreCase(null) is false, so such a path is rejected.
					if(!EXTENSION_XSL.equalsIgnoreCase(new Path(getStringValue()).getFileExtension()))
						return false;
				}
				return true;
			}
		};
		// Shown by the page whenever checkState returns false.
		result.setErrorMessage(Messages.PreferencePage_errorAppBuild);
		// Hands the editor and its parent to the checkbox editor; checkState above reads that same
		// checkbox.
		useDefFieldEditor.addFieldEditor(result, resultParent);
		return result;
	}

	/**
	 * Same pattern as the application editor, for the library template key with its own label and
	 * error text.
	 */
	private FieldEditor createBuildLibFieldEditor(final UseDefFieldEditor useDefFieldEditor) {
		Composite resultParent = getFieldEditorParent();
		FileFieldEditor result = new FileFieldEditor(PreferencesConstants.TEMPLATE_LIB_BUILD,
				Messages.PreferencePage_fieldLibBuild, true, resultParent) {
			@Override
			public boolean checkState()
			{
				if(!useDefFieldEditor.getBooleanValue()){
			    	if(!super.checkState()){
			    		return false;
			    	}
					if(!EXTENSION_XSL.equalsIgnoreCase(new Path(getStringValue()).getFileExtension()))
						return false;
				}
				return true;
			}
		};
		result.setErrorMessage(Messages.PreferencePage_errorLibBuild);
		useDefFieldEditor.addFieldEditor(result, resultParent);
		return result;
	}

	/**
	 * Same pattern again, for the self-init template key.
	 */
	private FieldEditor createBuildSelfInitFieldEditor(final UseDefFieldEditor useDefFieldEditor) {
		Composite resultParent = getFieldEditorParent();
		FileFieldEditor result = new FileFieldEditor(PreferencesConstants.TEMPLATE_SELF_INIT,
				Messages.PreferencePage_fieldSelfInit, true, resultParent) {
			@Override
			public boolean checkState()
			{
				if(!useDefFieldEditor.getBooleanValue()){
			    	if(!super.checkState()){
			    		return false;
			    	}
					if(!EXTENSION_XSL.equalsIgnoreCase(new Path(getStringValue()).getFileExtension()))
						return false;
				}
				return true;
			}
		};
		result.setErrorMessage(Messages.PreferencePage_errorSelfInit);
		useDefFieldEditor.addFieldEditor(result, resultParent);
		return result;
	}

	/**
	 * Same pattern again, for the Flex config template key.
	 */
	private FieldEditor createFlexConfigFieldEditor(final UseDefFieldEditor useDefFieldEditor) {
		Composite resultParent = getFieldEditorParent();
		FileFieldEditor result = new FileFieldEditor(PreferencesConstants.TEMPLATE_FLEX_CONFIG,
				Messages.PreferencePage_fieldFlexConfig, true, resultParent) {
			@Override
			public boolean checkState()
			{
				if(!useDefFieldEditor.getBooleanValue()){
			    	if(!super.checkState()){
			    		return false;
			    	}
					if(!EXTENSION_XSL.equalsIgnoreCase(new Path(getStringValue()).getFileExtension()))
						return false;
				}
				return true;
			}
		};
		result.setErrorMessage(Messages.PreferencePage_errorFlexConfig);
		useDefFieldEditor.addFieldEditor(result, resultParent);
		return result;
	}

	/**
	 * Nothing to prepare here; the store was assigned in the constructor.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}
}
