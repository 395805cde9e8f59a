package com.zaldetia.myflex.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.standalone.DisableCommand;
import org.eclipse.update.standalone.EnableCommand;

/**
 * Collection of utility methods for simplification of operations with plug-in
 * features.
 */
public class Features {

	public Features() {
	}

	/**
	 * Returns the feature with given identifier.
	 * 
	 * <p>
	 * The method allows to filter out features from sites that are not enabled.
	 * If <code>enabledOnly</code> argument is set to <code>true</code> only features
	 * configured on enabled sites will be returned.
	 * </p>
	 * 
	 * @param featureId a feature ID to search for
	 * @param enabledOnly if set to <code>true</code> only enabled features will be
	 *        returned
	 * @return the feature with given ID or <code>null</code> if no such features exist
	 */
	public static IFeature getFeature(String featureId, boolean enabledOnly) {
		IConfiguredSite[] sites = getConfiguredSite();
		for (int i = 0; i < sites.length; i++) {
			if ( ! enabledOnly || sites[i].isEnabled() ) {
				IFeatureReference[] features = sites[i].getFeatureReferences();
				for (int f = 0; f < features.length; f++) {
					try {
						// A null featureId throws NullPointerException here once any reference
						// exists.
						if (featureId
								.equals(features[f].getVersionedIdentifier().getIdentifier())) {
							IFeature feature = features[f].getFeature(null);
							// With enabledOnly, a match on an enabled site whose feature is not
							// configured is skipped and the search goes on; the first acceptable
							// match in site order wins.
							if (!enabledOnly || sites[i].isConfigured(feature))
								return feature;
						}
					} catch (CoreException e) {
						// One failing reference aborts the whole search instead of being skipped.
						throw new RuntimeException(e);
					}
				}
			}
		}
		// Also reached when there are no sites.
		return null;
	}

	/**
	 * Cached on the first call and kept for the life of the class, so sites added or removed
	 * afterwards are not seen.
	 */
	private static IConfiguredSite[] SITES = null;

	/**
	 * Returns an array of configured sites of the current local configuration.
	 * @return an array of configured sites
	 */
	public static IConfiguredSite[] getConfiguredSite() {
		if (SITES == null) {
			try {
				SITES = SiteManager.getLocalSite().getCurrentConfiguration()
						.getConfiguredSites();
			} catch (CoreException e) {
				throw new RuntimeException(e);
			}
		}
		return SITES;
	}

	/**
	 * Enables product.
	 * <p>
	 * This method is a utility method. It uses the update manager's enable command
	 * to enable a product with given identifier.
	 * </p>
	 * @param productId product identifier
	 * @return <code>true</code> if operation was successful.
	 * @throws CoreException when command invocation fails
	 */ 
	public static boolean enableProduct(String productId) throws CoreException {
		try {
			EnableCommand cmd = new EnableCommand(productId, null, null, null);
			// A false result is returned as is, without an exception.
			return cmd.run();
		} catch (Exception e) {
			// Any exception, including one from the constructor, becomes an ERROR status carrying
			// the exception and its message.
			IStatus s = new Status(Status.ERROR, 
					"com.zaldetia.myflex.core",
					0,
					e.getMessage(),
					e);
			throw new CoreException(s);
		}
	}
	
	/**
	 * Disables product.
	 * <p>
	 * This method is a utility method. It uses the update manager's disable command
	 * to disable a product with given identifier.
	 * </p>
	 * @param productId product identifier
	 * @return <code>true</code> if operation was successful.
	 * @throws CoreException when command invocation fails
	 */ 
	public static boolean disableProduct(String productId) throws CoreException {
		try {
			DisableCommand cmd = new DisableCommand(productId, null, null, null);
			return cmd.run();
		} catch (Exception e) {
			IStatus s = new Status(Status.ERROR, 
					"com.zaldetia.myflex.core",
					0,
					e.getMessage(),
					e);
			throw new CoreException(s);
		}
	}

}
