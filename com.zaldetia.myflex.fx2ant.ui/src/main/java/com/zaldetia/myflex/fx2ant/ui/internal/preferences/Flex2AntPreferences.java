/*
 * Typed getters and setters for four of the build template paths, backed by the plug-in's core
 * Preferences object. Each getter first reads the matching use-default flag, then returns either
 * the registered default string or the stored one. Setters write only the template path and leave
 * the flag as it is.
 */
package com.zaldetia.myflex.fx2ant.ui.internal.preferences;

import com.zaldetia.myflex.fx2ant.ui.internal.Fx2AntUiPlugin;

import org.eclipse.core.runtime.Preferences;

public final class Flex2AntPreferences {

	private Preferences preferences;
	
	private Flex2AntPreferences(Preferences prefs) {
		this.preferences = prefs;
	}
	
	/**
	 * Builds a new wrapper on every call around the object returned by getPluginPreferences.
	 */
	public static Flex2AntPreferences getInstance(){
		return new Flex2AntPreferences(Fx2AntUiPlugin.getDefault().getPluginPreferences());
	}
	
	public String getBuildApp() {
		return getValue(PreferencesConstants.USE_DEFAULT_APP_BUILD, PreferencesConstants.TEMPLATE_APP_BUILD);
	}

	/**
	 * Writing a path does not clear the use-default flag, so getBuildApp keeps returning the
	 * default until that flag is false.
	 */
	public void setBuildApp(String value) {
		preferences.setValue(PreferencesConstants.TEMPLATE_APP_BUILD, value);
	}
	
	public String getBuildLib() {
		return getValue(PreferencesConstants.USE_DEFAULT_LIB_BUILD, PreferencesConstants.TEMPLATE_LIB_BUILD);
	}

	public void setBuildLib(String value) {
		preferences.setValue(PreferencesConstants.TEMPLATE_LIB_BUILD, value);
	}

	public String getBuildSelfInit() {
		return getValue(PreferencesConstants.USE_DEFAULT_SELF_INIT, PreferencesConstants.TEMPLATE_SELF_INIT);
	}

	public void setBuildSelfInit(String value) {
		preferences.setValue(PreferencesConstants.TEMPLATE_SELF_INIT, value);
	}

	public String getFlexConfig() {
		return getValue(PreferencesConstants.USE_DEFAULT_FLEX_CONFIG, PreferencesConstants.TEMPLATE_FLEX_CONFIG);
	}

	public void setFlexConfig(String value) {
		preferences.setValue(PreferencesConstants.TEMPLATE_FLEX_CONFIG, value);
	}

	/**
	 * Example: with the flag true, the default string (empty as registered by
	 * PreferenceInitializer) is returned even if a path is stored; with it false, the stored value
	 * is returned, or the default when none is stored.
	 */
	private String getValue(String useDefKey, String key) {
		boolean useDef = preferences.getBoolean(useDefKey);
		return useDef ? preferences.getDefaultString(key) : preferences.getString(key);
	}
}
