/*
 * Signals that a license failed validation and keeps that license; the message combines its
 * product and id, so the constructor needs a non-null license.
 */
package com.zaldetia.myflex.licensemanagement;

public class LicenseValidationException extends Exception {

    private static final long serialVersionUID = 1L;
    
    private final ILicense license;
    
    public LicenseValidationException(ILicense license) {
        super(new StringBuffer().append("Validation of license ").append(license.getProduct()).append(" : ").append(license.getId()).append(" failed").toString());
        this.license = license;
    }
    
    public ILicense getLicense() {
        return license;
    }

}
