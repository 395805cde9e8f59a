package com.zaldetia.myflex.license.ui.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;

/**
 * Startup class for eclipse
 * <p>
 * earlyStartup() is invoked in a non-UI thread, so nothing here
 * should force the plug-in's start() improperly; the plug-in
 * may be declared as lazy.
 * 
 */
public class Startup implements IStartup {
	
	/**
	 * Logs that the startup license check is activated
	 */
	public void earlyStartup() {
		// getDefault() is null before start() and after stop(); this call assumes the plug-in is
		// active.
		Activator.getDefault().getLog().log(
			new Status(IStatus.INFO, Activator.PLUGIN_ID, 0, "Startup License Check Activated", null)
		);
	}

}
