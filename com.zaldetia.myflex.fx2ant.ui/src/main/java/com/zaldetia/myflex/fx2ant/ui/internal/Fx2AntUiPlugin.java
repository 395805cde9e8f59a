package com.zaldetia.myflex.fx2ant.ui.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Fx2AntUiPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zaldetia.myflex.fx2ant.ui"; //$NON-NLS-1$

	// The shared instance
	private static Fx2AntUiPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is published only after super.start succeeds and is cleared before
		// super.stop, so getDefault returns null outside that window.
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
	public static Fx2AntUiPlugin getDefault() {
		return plugin;
	}
}
