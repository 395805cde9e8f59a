package com.zaldetia.myflex.common.web;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class WebCommonsPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zaldetia.myflex.common.web"; //$NON-NLS-1$

	// The shared instance
	private static WebCommonsPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns and cleared before super.stop, so getDefault returns
		// null while the bundle is not started.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static WebCommonsPlugin getDefault() {
		// Null before start and after stop.
		return plugin;
	}
}
