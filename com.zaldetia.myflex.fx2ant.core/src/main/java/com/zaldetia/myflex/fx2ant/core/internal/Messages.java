/*
 * Localized strings for the plug-in: the static block has NLS fill each public static String field
 * from the bundle entry with the same key.
 */
package com.zaldetia.myflex.fx2ant.core.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.zaldetia.myflex.fx2ant.core.internal.messages"; //$NON-NLS-1$

	public static String Builders_errorBadProjectType;
	public static String Flex2AntJob_errorBuildAntScript;
	public static String Flex2AntJob_name;
	
	static{
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	private Messages() {
	}
}
