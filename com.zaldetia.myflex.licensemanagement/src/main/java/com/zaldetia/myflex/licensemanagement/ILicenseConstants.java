/*
 * Attribute keys shared by license readers and writers; every license key starts with
 * LICENSE_KEY_PREFIX, which LicenseImpl.getLicenseData uses to pick the values it outputs.
 */
package com.zaldetia.myflex.licensemanagement;

public interface ILicenseConstants {

	public static final String LICENSE_KEY_PREFIX = "__license__";

	public static final String LICENSE_ID = LICENSE_KEY_PREFIX
			+ "id";

	public static final String LICENSE_SALUTATION = LICENSE_KEY_PREFIX
			+ "salutation";

	public static final String LICENSE_FIRST = LICENSE_KEY_PREFIX
			+ "firstName";

	public static final String LICENSE_LAST = LICENSE_KEY_PREFIX
			+ "lastName";
	public static final String LICENSE_EMAIL = LICENSE_KEY_PREFIX
			+ "email";

	public static final String LICENSE_COMPANY = LICENSE_KEY_PREFIX
			+ "company";

	public static final String LICENSE_PRODUCT = LICENSE_KEY_PREFIX
			+ "product";

	/**
	 * LicenseImpl leaves this key and LICENSE_ACTUAL_PRODUCT out of getLicenseData even though
	 * both carry the prefix.
	 */
	public static final String LICENSE_ACTIVE = LICENSE_KEY_PREFIX
			+ "__active__";

	public static final String LICENSE_ACTUAL_PRODUCT = LICENSE_KEY_PREFIX
			+ "__actual_product__";

	/**
	 * Lacks the prefix, so getLicenseData never includes the signature value itself.
	 */
	public static final String KEY_SIGNATURE = "__signature__";

}
