/*
 * Registers the starting values of the build template preferences in the plug-in's preference
 * store. All six use-default flags start true and four template paths start empty.
 */
package com.zaldetia.myflex.fx2ant.ui.internal;

import com.zaldetia.myflex.fx2ant.ui.internal.preferences.PreferencesConstants;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {
	@Override
	public void initializeDefaultPreferences() {
		// Defaults set here are what the store returns for a key with no stored value, and what a
		// field editor puts back when its default is restored.
		IPreferenceStore store = Fx2AntUiPlugin.getDefault().getPreferenceStore();
		store.setDefault(PreferencesConstants.USE_DEFAULT_APP_BUILD, true);
		store.setDefault(PreferencesConstants.USE_DEFAULT_LIB_BUILD, true);
		store.setDefault(PreferencesConstants.USE_DEFAULT_FLEX_CONFIG, true);
		store.setDefault(PreferencesConstants.USE_DEFAULT_SELF_INIT, true);
		store.setDefault(PreferencesConstants.USE_DEFAULT_MODULE_BUILD, true);
		store.setDefault(PreferencesConstants.USE_DEFAULT_CLEARBI_CONFIG, true);

		// An empty path stays unused while its flag keeps the default true, because the generate
		// action passes null instead of the path in that case.
		store.setDefault(PreferencesConstants.TEMPLATE_APP_BUILD, ""); //$NON-NLS-1$
		store.setDefault(PreferencesConstants.TEMPLATE_LIB_BUILD, ""); //$NON-NLS-1$
		store.setDefault(PreferencesConstants.TEMPLATE_FLEX_CONFIG, ""); //$NON-NLS-1$
		store.setDefault(PreferencesConstants.TEMPLATE_SELF_INIT, ""); //$NON-NLS-1$
	}
}
