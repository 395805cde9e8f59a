/*
 * Locations of the bundled template files that Flex2AntJob uses as defaults; on first use, the
 * static block passes this class and templates.properties from the plug-in bundle to
 * Resources.initializeResources.
 */
package com.zaldetia.myflex.fx2ant.core.internal;

import com.zaldetia.myflex.util.Resources;

import java.io.File;

public final class Templates {

	public static File templateSelfInit;

	public static File templateBuildApp;

	public static File templateBuildLib;
	
	public static File templateBuildModule;

	public static File templateFlexConfig;

	public static File templateClearBIConfig;

	static{
		Resources.initializeResources(Activator.getDefault().getBundle(), "templates.properties", Templates.class); //$NON-NLS-1$
	}

	
}
