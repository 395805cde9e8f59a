/*
 * Declares a static File field and, when the class is first initialized, passes the plugin bundle,
 * a properties file name and this class to a resource initializer.
 */
package com.zaldetia.myflex.log4fx.core;

import com.zaldetia.myflex.log4fx.core.internal.Activator;
import com.zaldetia.myflex.util.Resources;

import java.io.File;

public final class Log4FxResources {
	private Log4FxResources() {
	}
	
	public static File log4FxSwc;
	
	static {
		// Runs once, at class initialization, before any other code can read log4FxSwc.
		Resources.initializeResources(Activator.getDefault().getBundle(), "resources.properties", Log4FxResources.class);
	}
}
