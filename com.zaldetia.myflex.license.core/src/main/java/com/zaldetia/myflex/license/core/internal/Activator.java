/*
 * Starts the license manager on a store kept in Eclipse preferences and mirrors the state of each
 * activated or deactivated license into a JVM system property named after a myFlex capability with
 * the suffix ".capability". On start, the shared instance is set, the store is built,
 * LicenseManagerImpl is initialised and this plugin registers itself as a listener. Stop undoes
 * the registration and destroys the manager only if start got that far. Both activation and
 * deactivation events lead to updateLicense, which maps the product to a capability and writes
 * "Enabled" or "Disabled".
 */
package com.zaldetia.myflex.license.core.internal;

import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseHelper;
import com.zaldetia.myflex.licensemanagement.LicenseListener;
import com.zaldetia.myflex.licensemanagement.LicenseManager;
import com.zaldetia.myflex.licensemanagement.LicenseValidationException;
import com.zaldetia.myflex.licensemanagement.internal.LicenseManagerImpl;
import com.zaldetia.myflex.licensemanagement.internal.LicenseStore;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin implements LicenseListener {
	
	public static final String PLUGIN_ID = "com.zaldetia.myflex.license.core";
	
	private static Activator plugin;

	/**
	 * Set only after LicenseManagerImpl.init returns, so a failed start leaves it false and stop
	 * then skips the teardown.
	 */
	private boolean licenseManagementActivated;
	
	/**
	 * Always throws, so start fails with a CoreException that carries an ERROR status. Logging
	 * goes through the static plugin field, which start sets before any call here.
	 */
	private static void abort(String message, Throwable cause, boolean log) throws CoreException {
		final IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, 0, message, cause);
		if (log) {
			plugin.getLog().log(status);
		}
		throw new CoreException(status);
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned before the try block so that abort can reach the log when initialisation fails.
		plugin = this;
		
		try {
			final LicenseStore store = new EclipsePreferencesLicenseStore(PLUGIN_ID);
			LicenseManagerImpl.init(store);
			licenseManagementActivated = true;
			
			LicenseManager.getInstance().addLicenseListener(this, true);
		} catch (IOException ioe) {
			abort("I/O error while reading licenses from store.", ioe, true);
		} catch (NoSuchAlgorithmException nsae) {
			abort("No DSA algorithm implementation.", nsae, true);
		} catch (InvalidKeySpecException e) {
			abort("Invalid public key specification.", e, true);
		} catch (InvalidKeyException ike) {
			abort("Invalid key.", ike, true);
		} catch (SignatureException e) {
			abort("License key signature is invalid.", e, true);
		} catch (LicenseValidationException e) {
			abort("Invalid key.", e, true);
		}
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first, so a second stop call does not remove the listener or destroy the manager
		// again.
		if (licenseManagementActivated) {
			licenseManagementActivated = false;
			LicenseManager.getInstance().removeLicenseListener(this);
			LicenseManagerImpl.destroy();
		}
		plugin = null;
		super.stop(context);
	}
	
	public static Activator getDefault() {
		return plugin;
	}
	
	private void updateLicense(String productId) {
		// The product key is used only to pick the capability below, while the license state is
		// looked up with the raw product id.
		final String productKey = LicenseHelper.calcProductKey(productId);
		String capabilityId;
		final int state = LicenseHelper.getInstance().checkLicenseState(productId);
		
		if ("com.zaldetia.flexbi".equals(productKey)) {
			// For the flexbi product, state 3 selects the development server and any other state
			// selects the full server. For example, state 3 sets the property
			// "com.zaldetia.myflex.cdb.srv.dev.capability".
			if (state == 3)
				capabilityId = "com.zaldetia.myflex.cdb.srv.dev";
			else
				capabilityId = "com.zaldetia.myflex.cdb.srv";
		} else if ("com.zaldetia.flex2doc".equals(productKey)) {
			capabilityId = "com.zaldetia.myflex.fx2doc";
		} else if ("com.zaldetia.daoflex".equals(productKey)) {
			capabilityId = "com.zaldetia.myflex.cdb";
		} else if ("com.zaldetia.flex2ant".equals(productKey)) {
			capabilityId = "com.zaldetia.myflex.fx2ant";
		} else if ("com.zaldetia.logger".equals(productKey)) {
			capabilityId = "com.zaldetia.myflex.log4fx";
		} else {
			// An unknown product only logs a warning and sets no property.
			capabilityId = null;
			getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, 0, "Unknown product: " + productId, null));
			return;
		}
		
		// States 0 and 1 give "Disabled" and every other state gives "Enabled". For example, state
		// 2 sets "Enabled".
		if (state == 1 || state == 0) {
			System.setProperty(capabilityId + ".capability", "Disabled");
		} else {
			System.setProperty(capabilityId + ".capability", "Enabled");
		}
	}

	/**
	 * The state is worked out again from the license manager rather than from the license
	 * argument.
	 */
	public void licenseActivated(String productId, ILicense license) {
		updateLicense(productId);
	}

	public void licenseDisactivated(String productId, ILicense license) {
		updateLicense(productId);
	}

	public void licenseAdded(String productId, ILicense license) {
		// not used
	}

	public void licenseRemoved(String productId, ILicense license) {
		// not used
	}
	
	public void license(String productId, ILicense license) {
		// not used
	}
}
