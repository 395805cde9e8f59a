/*
 * Resolves a request's time zone by trying the HTTP session first, then a cookie, then the
 * subclass's retrieveTimeZoneID, and finally a configured default or GMT. Whichever sources missed
 * are refilled with the resolved ID, so later requests stop earlier in the chain. Subclasses
 * supply only the retrieval step.
 */
package com.norrinex.xmlsp;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class UserTimeZoneStrategy implements ITimeZoneStrategy {
	private static final Logger logger = Logger.getLogger(UserTimeZoneStrategy.class);

	public static final String COOKIE_KEY = "userTimeZone";

	protected String restoreFromSession(HttpServletRequest request) {
		String id = (String) request.getSession().getAttribute(COOKIE_KEY);
		if (id == null)
			return null;
		logger.debug("User time zone restored from session: " + id);
		return id;
	}

	protected void storeToSession(HttpServletRequest request, String id) {
		request.getSession().setAttribute(COOKIE_KEY, id);
		logger.debug("User time zone stored to session: " + id);
	}

	protected String restoreFromCookie(HttpServletRequest request) {
		String id = (String) CookieUtil.getCookieMap(request).get(COOKIE_KEY);
		if (id == null || id.length() == 0)
			return null;
		logger.debug("User time zone restored from cookie: " + id);
		return id;
	}

	protected void storeToCookie(HttpServletResponse response, String id) {
		CookieUtil
				.setDomainCookie(response, COOKIE_KEY, id, -1);
		logger.debug("User time zone stored to cookie: " + id);
	}

	/**
	 * The two flags record which caches missed: a session hit stores nothing, a cookie hit
	 * refreshes only the session, and a retrieved ID is written to both.
	 */
	public TimeZone getTimeZone(HttpServletRequest request,
			HttpServletResponse response) {
		boolean storeSession = false, storeCookie = false;

		// 1. Restore TZ from session
		String id = restoreFromSession(request);

		if (id == null) {
			storeSession = true;

			// 2. Restore TZ from cookie
			id = restoreFromCookie(request);
		}

		if (id == null) {
			storeCookie = true;

			// 3. Retrieve TZ using internal retrieval service
			try {
				// Any exception from the retrieval service is logged and treated like a null ID,
				// so the request still falls through to the default.
				id = retrieveTimeZoneID(request, response);
				if (id != null && id.length() > 0)
					logger.debug("User time zone retrieved: " + id);
				else
					id = null;
			} catch (Exception e) {
				logger.warn("Cannot request user time zone", e);
			}
		}

		TimeZone tz = null;
		// Parse TimeZone
		if (id != null) {
			tz = DateTime.parseTimeZone(id);
			// An unparsable ID from any source, including a stale session value, is discarded
			// here, which routes the request into the default branch.
			if (tz == null) {
				logger.warn("Unknow TZ id: " + id);
				id = null;
			}
		}

		// Handle defaults
		if (tz == null) {
			// Default
			tz = DateTime.CPTZ.getDefaultTimeZone();
			if (tz == null){
				tz = TimeZone.getTimeZone("GMT");
			}
			id = tz.getID();
			logger.warn("Default TZ will be used: " + id);

			// Store to cookie and session to avoid future lookups
			storeSession = true;
			// Both flags are forced on so that the default overwrites whatever missing or
			// unparsable ID was cached.
			storeCookie = true;
		}

		// Update session and cookie
		if (storeSession)
			storeToSession(request, id);
		if (storeCookie)
			storeToCookie(response, id);

		return tz;
	}

	/**
	 * Invokes retrieval service
	 * 
	 * @param request
	 * @param response
	 * @return Time zone ID or null if user wants the default to be used
	 */
	protected abstract String retrieveTimeZoneID(
			HttpServletRequest request, HttpServletResponse response);
}
