package com.zaldetia.myflex.license.ui.internal;

import com.zaldetia.myflex.license.core.MyFlexLicenses;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zaldetia.myflex.license.ui"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start() so getDefault() returns this instance once start() has begun;
		// Startup reads the log through it.
		plugin = this;
		String javaVersion = System.getProperty("java.version");
		// Only a version string starting with "1.3" or "1.4" disables the plug-ins; a missing
		// property takes the else branch.
		if (javaVersion != null && (javaVersion.startsWith("1.4") || javaVersion.startsWith("1.3"))) {			
			// disable plugins under 1.3 and 1.4
			System.setProperty("com.zaldetia.daoflex.license", "None");
			System.setProperty("com.zaldetia.flexbi.license", "None");
			
			final String message = "You are running Eclipse under Java " + javaVersion + ". MyFlex Plug-ins will be disabled.";
			final IStatus status = new Status(IStatus.WARNING, PLUGIN_ID, 0, message, null);
			getLog().log(status);
			final Display display = Display.getDefault();
			// The dialog is queued with asyncExec so SWT widgets are created on the display
			// thread, whatever thread runs start().
			display.asyncExec(new Runnable() {
				
				public void run() {
					// getActiveShell() may return null when no shell is active.
					ErrorDialog.openError(display.getActiveShell(), "Warning", message, status);					
				}
			});
		} else {
			// Makes sure the licenses class is loaded
			MyFlexLicenses.class.getName();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop() so getDefault() returns null from here on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
