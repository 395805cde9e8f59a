/*
 * Preference keys for the build templates, built from the Fx2Ant product id so they stay apart
 * from other products' keys. Each template has a use-default flag key and a path key.
 */
package com.zaldetia.myflex.fx2ant.ui.internal.preferences;

import com.zaldetia.myflex.core.MyFlex;

public final class PreferencesConstants {

	private PreferencesConstants() {
	}
	
	/**
	 * Example: a product id p gives keys such as p.usedefault.appbuild and p.templates.appbuild.
	 */
	private static final String PREFIX = MyFlex.PRODUCT_FX2ANT.getProductId() + '.';
	private static final String TEMPLATE = PREFIX + "templates."; //$NON-NLS-1$
	private static final String USE_DEFAULT = PREFIX + "usedefault."; //$NON-NLS-1$
	
	public static final String USE_DEFAULT_APP_BUILD = USE_DEFAULT + "appbuild"; //$NON-NLS-1$
	/**
	 * The suffixes are the stored key text, so changing one orphans values already saved under the
	 * old key; the module build flag and path use different suffixes (modbuild and modulebuild),
	 * so pair keys by constant name.
	 */
	public static final String USE_DEFAULT_MODULE_BUILD = USE_DEFAULT + "modbuild"; //$NON-NLS-1$
	public static final String USE_DEFAULT_LIB_BUILD = USE_DEFAULT + "libbuild"; //$NON-NLS-1$
	public static final String USE_DEFAULT_FLEX_CONFIG = USE_DEFAULT + "fxcfg"; //$NON-NLS-1$
	public static final String USE_DEFAULT_CLEARBI_CONFIG = USE_DEFAULT + "cbicfg"; //$NON-NLS-1$
	public static final String USE_DEFAULT_SELF_INIT = USE_DEFAULT + "selfinit"; //$NON-NLS-1$

	public static final String TEMPLATE_APP_BUILD = TEMPLATE + "appbuild"; //$NON-NLS-1$
	public static final String TEMPLATE_MODULE_BUILD = TEMPLATE + "modulebuild"; //$NON-NLS-1$
	public static final String TEMPLATE_LIB_BUILD = TEMPLATE + "libbuild"; //$NON-NLS-1$
	public static final String TEMPLATE_FLEX_CONFIG = TEMPLATE + "fxcfg"; //$NON-NLS-1$
	public static final String TEMPLATE_CLEARBI_CONFIG = TEMPLATE + "cbicfg"; //$NON-NLS-1$
	public static final String TEMPLATE_SELF_INIT = TEMPLATE + "selfinit"; //$NON-NLS-1$
	

}
