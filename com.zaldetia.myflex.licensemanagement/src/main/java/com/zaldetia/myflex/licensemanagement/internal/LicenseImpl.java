/*
 * Holds a license as a Properties map of string attributes and serves both ILicense reads and
 * ILicenseInternal writes from it. Named getters and setters are thin wrappers over getAttribute
 * and setAttribute with keys from ILicenseConstants. getLicenseData builds a fixed-order byte
 * sequence from the sorted prefixed values minus internal keys, while getEncodedLicenseData
 * Base64-encodes the byte form of the whole map. Equality and hashing rest on the signature
 * attribute plus the actual-product attribute.
 */
package com.zaldetia.myflex.licensemanagement.internal;

import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.ILicenseConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class LicenseImpl implements ILicense, ILicenseInternal {
	private Properties data;

	public LicenseImpl() {
		this.data = new Properties();
	}

	public LicenseImpl(Properties data) {
		// Cloning keeps later changes to the caller's Properties out of this license, and setters
		// here out of the caller's map.
		this.data = (Properties) data.clone();
	}

	public LicenseImpl(byte[] data) {
		this(Util.byteArrayAsProperties(data));
	}

	public String getAttribute(String key) {
		return data.getProperty(key);
	}

	public String getCompany() {
		return getAttribute(ILicenseConstants.LICENSE_COMPANY);
	}

	public String getFirstName() {
		return getAttribute(ILicenseConstants.LICENSE_FIRST);
	}

	public String getId() {
		return getAttribute(ILicenseConstants.LICENSE_ID);
	}

	public String getLastName() {
		return getAttribute(ILicenseConstants.LICENSE_LAST);
	}

	public String getProduct() {
		// The actual-product attribute wins over the plain product attribute; the result is null
		// when neither is set.
		String result = getAttribute(ILicenseConstants.LICENSE_ACTUAL_PRODUCT);
		if (result == null) {
			result = getAttribute(ILicenseConstants.LICENSE_PRODUCT);
		}
        // Same prefix mapping as LicenseHelper.calcProductKey, so both report prefixed names under
        // one key.
        if(result != null && result.startsWith("ClearBI")) {
            return "com.zaldetia.flexbi";
        }
		return result;
	}
	
	public String getSalutation() {
		return getAttribute(ILicenseConstants.LICENSE_SALUTATION);
	}
	public boolean equals(Object obj) {
		if(obj instanceof ILicense) {
			// Two licenses match when their signatures are equal and their actual-product
			// attributes are both absent or equal; the plain product attribute is not compared.
			if (getAttribute(ILicenseConstants.KEY_SIGNATURE).equals(((ILicense)obj).getAttribute(ILicenseConstants.KEY_SIGNATURE))) {
				String product = getAttribute(ILicenseConstants.LICENSE_ACTUAL_PRODUCT);
				String objProduct = ((ILicense)obj).getAttribute(ILicenseConstants.LICENSE_ACTUAL_PRODUCT);
				if(product == null && objProduct == null) {
					return true;
				}
				if(product != null && product.equals(objProduct)) {
					return true;
				}
			}
			return false;
		}
		// Objects that are not licenses fall back to identity comparison.
		return super.equals(obj);
	}

	public int hashCode() {
		String signature = getAttribute(ILicenseConstants.KEY_SIGNATURE);
		// Mixes the same two attributes that equals compares, so equal licenses with a signature
		// share a hash code.
		int result = signature != null? signature.hashCode() : super.hashCode();
		String product = getAttribute(ILicenseConstants.LICENSE_ACTUAL_PRODUCT);
		if(product != null) {
			result ^= product.hashCode();
		}
		return result;
	}

	public String toString() {
		StringWriter s = new StringWriter();
		// Properties.list truncates values longer than 40 characters, so this text is for display
		// only.
		data.list(new PrintWriter(s));
		return s.toString();
	}
	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.licensemanagement.internal.ILicenseInternal#setAttribute(java.lang.String, java.lang.String)
	 */
	public void setAttribute(String key, String lastName) {
		data.setProperty(key, lastName);
	}

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.licensemanagement.internal.ILicenseInternal#setCompany(java.lang.String)
	 */
	public void setCompany(String company) {
		setAttribute(ILicenseConstants.LICENSE_COMPANY, company);
	}

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.licensemanagement.internal.ILicenseInternal#setFirstName(java.lang.String)
	 */
	public void setFirstName(String lastName) {
		setAttribute(ILicenseConstants.LICENSE_FIRST, lastName);
	}

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.licensemanagement.internal.ILicenseInternal#setId(java.lang.String)
	 */
	public void setId(String id) {
		setAttribute(ILicenseConstants.LICENSE_ID, id);
	}

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.licensemanagement.internal.ILicenseInternal#setLastName(java.lang.String)
	 */
	public void setLastName(String lastName) {
		setAttribute(ILicenseConstants.LICENSE_LAST, lastName);
	}

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.licensemanagement.internal.ILicenseInternal#setProduct(java.lang.String)
	 */
	public void setProduct(String lastName) {
		// Writes the actual-product key rather than LICENSE_PRODUCT; that key is internal, so
		// changing it leaves getLicenseData unchanged.
		setAttribute(ILicenseConstants.LICENSE_ACTUAL_PRODUCT, lastName);
	}
	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.licensemanagement.internal.ILicenseInternal#setSalutation(java.lang.String)
	 */
	public void setSalutation(String salutation) {
		setAttribute(ILicenseConstants.LICENSE_SALUTATION, salutation);
	}
	
	private static Set INTERNAL_ATTRIBUTES = new HashSet();
	static {
	    INTERNAL_ATTRIBUTES.add(ILicenseConstants.LICENSE_ACTIVE);
	    INTERNAL_ATTRIBUTES.add(ILicenseConstants.LICENSE_ACTUAL_PRODUCT);
	}
	
    public byte[] getLicenseData() {
        List licenseKeys = new ArrayList();
        for(Iterator i = data.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            if(key.startsWith(ILicenseConstants.LICENSE_KEY_PREFIX) && ! INTERNAL_ATTRIBUTES.contains(key)) {
                licenseKeys.add(key);
            }
        }
        // Properties iteration order is unspecified; sorting makes the output repeatable, e.g. the
        // company value always precedes the id value.
        Collections.sort(licenseKeys);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try {
            for(Iterator i = licenseKeys.iterator(); i.hasNext();) {
                String key = (String)i.next();
                // Only values are written, each as a two-byte length plus modified UTF-8, so "abc"
                // becomes 00 03 61 62 63.
                dos.writeUTF(data.getProperty(key));
            }
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return os.toByteArray();
    }
    public byte[] getEncodedLicenseData() {
        // Unlike getLicenseData, this passes the whole map, internal keys and signature included;
        // the chunked form splits the Base64 text into 76-character lines.
        return Base64.encodeBase64Chunked(Util.propertiesAsByteArray(data));
    }

	public Collection getAttributeNames() {
		// Returns the live key view, so later setAttribute calls show up in it.
		return data.keySet();
	}



}
