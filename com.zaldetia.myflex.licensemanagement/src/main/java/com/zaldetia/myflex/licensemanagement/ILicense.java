/*
 * Read-only view of a license: named fields, free string attributes, and two byte forms, the
 * selected values from getLicenseData and a Base64 encoding of everything.
 */
package com.zaldetia.myflex.licensemanagement;

import java.util.Collection;

public interface ILicense {
	public abstract String getId();

	public abstract String getProduct();

	public abstract String getFirstName();

	public abstract String getLastName();

	public abstract String getCompany();

	public abstract String getSalutation();

	public String getAttribute(String key);
	
	public Collection getAttributeNames();
	
	public byte[] getLicenseData();

	public abstract byte[] getEncodedLicenseData();

}
