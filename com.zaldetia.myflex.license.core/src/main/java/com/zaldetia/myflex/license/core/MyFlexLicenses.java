package com.zaldetia.myflex.license.core;

import com.zaldetia.myflex.licensemanagement.LicenseHelper;

/**
 * Checks license capabilities of myFlex product suite.
 * To check if capability is available please use {@link #isCapabilityEnabled}
 * method.
 * 
 */
public final class MyFlexLicenses {
	
	private MyFlexLicenses(){}
	
	/**
	 * Check if capability is available in the current installation
	 * of myFlex product suite.
	 * @param capabilityId capability ID (should be predefined).
	 * @return {@code true} if license is available; {@code false}
	 * 		, otherwise.
	 */
	public static boolean isCapabilityEnabled(String capabilityId) {
		return isCapabilityEnabled(capabilityId, System.currentTimeMillis());
	}
	
	/**
	 * Check if capability is available in the current installation
	 * of myFlex product suite.
	 * @param capabilityId capability ID (should be predefined).
	 * @param timeInMillis time in milliseconds.
	 * @return {@code true} if license is available; {@code false}
	 * 		, otherwise.
	 */
	public static boolean isCapabilityEnabled(String capabilityId, long timeInMillis) {
		// Capability IDs are mapped to license product IDs, and both server capabilities share one
		// product. An unknown ID leaves null, which is passed on as it is.
		String presicateId = null;
		if ("com.zaldetia.myflex.cdb.srv.dev".equals(capabilityId)
				|| "com.zaldetia.myflex.cdb.srv".equals(capabilityId)) {
			presicateId = "com.zaldetia.flexbi";
		} else if ("com.zaldetia.myflex.fx2doc".equals(capabilityId)) {
			presicateId = "com.zaldetia.flex2doc";
		} else if ("com.zaldetia.myflex.cdb".equals(capabilityId)) {
			presicateId = "com.zaldetia.daoflex";
		} else if ("com.zaldetia.myflex.fx2ant".equals(capabilityId)) {
			presicateId = "com.zaldetia.flex2ant";
		} else if ("com.zaldetia.myflex.log4fx".equals(capabilityId)) {
			presicateId = "com.zaldetia.logger";
		}
		final int cs;
		try {
			final LicenseHelper hlp = LicenseHelper.getInstance();
			cs = hlp.checkLicenseState(presicateId);
		} catch (IllegalStateException e) {
			// the licence manager has not started: no licence is available
			return false;
		}
		// State 2 enables every capability. State 3 enables only the development server, and state
		// 4 enables both server capabilities.
		switch (cs) {
		case 2 :
			return true;

		case 3 :
			// only the development server stays available in this state
			return "com.zaldetia.myflex.cdb.srv.dev".equals(capabilityId);

		case 4 :
			if ("com.zaldetia.myflex.cdb.srv.dev".equals(capabilityId)
					|| "com.zaldetia.myflex.cdb.srv".equals(capabilityId)) {
				return true;
			}

		// State 4 falls through to here, so any other capability is refused in that state.
		default: 
			return false;
		}
	}
}
