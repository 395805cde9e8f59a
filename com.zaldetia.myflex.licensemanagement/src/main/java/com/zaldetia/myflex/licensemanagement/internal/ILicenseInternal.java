/*
 * Write side of a license, kept apart from the read-only ILicense; LicenseImpl implements both and
 * stores each setter's value as a string attribute.
 */
package com.zaldetia.myflex.licensemanagement.internal;

public interface ILicenseInternal {

    public abstract void setId(String value);

    public abstract void setProduct(String value);

    public abstract void setFirstName(String value);

    public abstract void setLastName(String value);

    public abstract void setCompany(String value);

    public abstract void setSalutation(String value);

    public void setAttribute(String key, String value);

}
