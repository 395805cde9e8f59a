/*
 * Abstract entry point for storing, validating, activating and listing licenses; getInstance hands
 * out LicenseManagerImpl.instance(). LicenseHelper relies on getProducts, getLicenses and
 * isLicenseActive, and subscribes through addLicenseListener to hear activation changes.
 */
package com.zaldetia.myflex.licensemanagement;

import com.zaldetia.myflex.licensemanagement.internal.LicenseManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SignatureException;
import java.util.List;

public abstract class LicenseManager {

	public static LicenseManager getInstance() {
		return LicenseManagerImpl.instance();
	}
	
	public abstract void addLicenseListener(LicenseListener listener, boolean b);

	public abstract void removeLicenseListener(LicenseListener listener);
	
	public abstract ILicense getActiveLicense(String product);
	
	/**
	 * LicenseHelper treats a null result as no licenses for the product.
	 */
	public abstract List getLicenses(String product);
	
	public abstract List getLicenses();
	
	public abstract List getProducts();
	
	public abstract boolean isLicenseAttributeVisible(String attributeName);

	public abstract void setLicenseActive(ILicense pli, boolean b) throws IOException;
	
	public abstract boolean isLicenseActive(ILicense pli);

	public abstract boolean validate(ILicense license) throws SignatureException;

	/**
	 * Returns an array, so one file can yield several licenses.
	 */
	public abstract ILicense [] loadLicense(File file) throws FileNotFoundException, SignatureException, LicenseValidationException, IOException;

	public abstract void addLicense(ILicense license) throws IOException;
	
	public abstract void removeLicense(ILicense license) throws IOException;

}
