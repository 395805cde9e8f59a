/*
 * Holds the localized texts of the preference page as public static fields, which NLS fills from a
 * properties bundle when the class is first loaded.
 */
package com.zaldetia.myflex.fx2ant.ui.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; NLS looks up each field name as a key there, so renaming
	 * a field needs the matching key renamed too.
	 */
	private static final String BUNDLE_NAME = "com.zaldetia.myflex.fx2ant.ui.internal.messages"; //$NON-NLS-1$

	
	private Messages() { /* Prevents instantiation */}

	/**
	 * Each field holds the bundle value whose key equals the field name once the static
	 * initializer has run.
	 */
	public static String PreferencePage_description;
	public static String PreferencePage_fieldUseDefaultAppBuild;
	public static String PreferencePage_fieldAppBuild;
	public static String PreferencePage_errorAppBuild;
	public static String PreferencePage_fieldUseDefaultLibBuild;
	public static String PreferencePage_fieldLibBuild;
	public static String PreferencePage_errorLibBuild;

	public static String PreferencePage_fieldUseDefaultSelfInit;
	public static String PreferencePage_fieldSelfInit;
	public static String PreferencePage_errorSelfInit;
	
	public static String PreferencePage_fieldUseDefaultFlexConfig;
	public static String PreferencePage_fieldFlexConfig;
	public static String PreferencePage_errorFlexConfig;

	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
