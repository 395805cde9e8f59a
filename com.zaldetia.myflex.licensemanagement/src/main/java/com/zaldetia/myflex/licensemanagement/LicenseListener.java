/*
 * Callbacks a LicenseManager sends with the product and license concerned; LicenseHelper reacts
 * only to licenseActivated and licenseDisactivated.
 */
package com.zaldetia.myflex.licensemanagement;

public interface LicenseListener {

	public void licenseAdded(String product, ILicense license);
	public void licenseRemoved(String product, ILicense license);
	public void license(String product, ILicense license);
	public void licenseActivated(String product, ILicense license);
	public void licenseDisactivated(String product, ILicense license);

}
