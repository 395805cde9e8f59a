/*
 * Exposes the bundle's localized message texts as static String fields; NLS fills each field from
 * the messages properties resource named by BUNDLE_NAME when the class is first loaded.
 */
package com.zaldetia.myflex.common.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.zaldetia.myflex.common.internal.messages"; //$NON-NLS-1$

	public static String AntRunnerEx_errorExitCode;
	public static String AntRunnerEx_errorJdkVersion;
	public static String AntRunnerEx_errorJvmNotFound;
	public static String FlexPathExtractor_errorProjectNotFound;
	public static String XMLBuilder_errorUndefXML;
	public static String XMLModifier_errorParentLementNumber;

	static{
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	private Messages() {
	}
}
