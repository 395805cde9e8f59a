/*
 * Keeps pending license activation edits, per product and license, apart from the LicenseManager
 * until apply writes them; revert, which the constructor also runs, drops all edits and snapshots
 * the manager's current state.
 */
package com.zaldetia.myflex.license.ui.preferences;

import com.zaldetia.myflex.license.ui.internal.Activator;
import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LicenseChangesHolder {

	/**
	 * Maps a product name to a map from license to that license's attribute map; the active flag
	 * is stored as the string "true" or "false".
	 */
	private Map productToLicensesMap = new HashMap();
	
	public LicenseChangesHolder() {
		revert();
	}
	
	@SuppressWarnings("unchecked")
	private Map getAttribs(String product, ILicense license) {
		Map m = (Map)productToLicensesMap.get(product);
		if (m == null) {
			m  = new HashMap();
			productToLicensesMap.put(product, m);
		}
		
		Map att = (Map)m.get(license);
		if (att == null) {
			att = new HashMap();
			m.put(license, att);
		}
		
		return att;
	}

	@SuppressWarnings("unchecked")
	public void setActive(String product, ILicense license, boolean isActive) {
		Map m = getAttribs(product, license);
		m.put("__license____active__", isActive ? "true" : "false");
	}

	@SuppressWarnings("unchecked")
	public boolean isActive(String product, ILicense license) {
		Map m = getAttribs(product, license);
		if (m.containsKey("__license____active__")) {
			return "true".equals(m.get("__license____active__"));
		}
		else {
			boolean isActive = LicenseManager.getInstance().isLicenseActive(license);
			m.put("__license____active__", isActive ? "true" : "false");
			return isActive;
		}
	}

	/**
	 * Only flags that differ from the manager are written, and true is returned if any was.
	 * Example: a license active in the manager but set to false here gets setLicenseActive(false).
	 * An IOException ends the loop as a CoreException and leaves the earlier writes in place.
	 */
	public boolean apply() throws CoreException {
		boolean result = false;
		for (Iterator it = productToLicensesMap.values().iterator(); it.hasNext();) {
			Map m = (Map)it.next();
			for (Iterator mit = m.entrySet().iterator(); mit.hasNext();) {
				Map.Entry me = (Map.Entry) mit.next();
				ILicense license = (ILicense)me.getKey();
				Map attribs = (Map)me.getValue();
				if (attribs.containsKey("__license____active__")) {
					boolean isActive = "true".equals(attribs.get("__license____active__"));
					if (isActive != LicenseManager.getInstance().isLicenseActive(license)) {
						try {
							LicenseManager.getInstance().setLicenseActive(license, isActive);
							result = true;
						} catch (IOException e) {
							throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "Error while saving licenses", e));
						}
					}
				}
			}			
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public void revert() {
		productToLicensesMap.clear();
		
		for (Iterator it = LicenseManager.getInstance().getLicenses().iterator(); it.hasNext();) {
			ILicense license = (ILicense)it.next();			
			setActive(license.getProduct(), license, LicenseManager.getInstance().isLicenseActive(license));
		}
		
	}
	
}
