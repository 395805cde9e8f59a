/*
 * Runs as a service listener that sets the current thread's time zone, taken from the DateTime
 * strategy, when a request begins. It clears that zone when the request ends. The time spent in
 * both steps is added to a static counter shared by all threads.
 */
package com.norrinex.xmlsp;

import com.norrinex.xmlsp.security.ServiceListener;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

class TimeZoneServiceListener implements ServiceListener {
	private final static Logger logger = Logger.getLogger(TimeZoneServiceListener.class);

	public static long timeWasted;

	public void serviceBegin(HttpServletRequest request, HttpServletResponse response) {
		long start = System.currentTimeMillis();
		restoreUserTimeZone(request, response);
		// timeWasted is a static long that every thread updates, and += on it is not atomic, so
		// the update holds the class lock.
		synchronized (TimeZoneServiceListener.class) {
			timeWasted += System.currentTimeMillis() - start;
		}
	}

	public void serviceEnd(HttpServletRequest request, HttpServletResponse response) {
		long start = System.currentTimeMillis();
		// Clearing the zone keeps this request's zone from staying on the thread after the request
		// ends.
		DateTime.CPTZ.setThreadTimeZone(null);
		synchronized (TimeZoneServiceListener.class) {
			timeWasted += System.currentTimeMillis() - start;
		}
	}

	public static void restoreUserTimeZone(HttpServletRequest request, HttpServletResponse response) {
		TimeZone tz = null;
		try {
			tz = DateTime.getTimeZoneStrategy().getTimeZone(request, response);
		} catch (Exception e) {
			// If the strategy throws, tz stays null and null is still passed on below.
			logger.warn("Cannot request user time zone", e);
		}
		DateTime.setThreadTimeZone(tz);
	}


}
