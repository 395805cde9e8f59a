/*
 * Logs a user on to get a session, then calls the protected echo page, which reports the session's
 * user and the zone that DateTime gives the request. With ParameterStrategy installed, the checks
 * fix the order in which a zone is chosen: first the session, then the userTimeZone cookie, then
 * the tz parameter. Unknown IDs become GMT, and the chosen zone is sent back as a URL-encoded
 * cookie.
 */
package com.norrinex.xmlsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through the AuthorizationFilter run in their user's time zone.
 */
public class TimeZoneTest {

	/** The web application asks the user's zone with a request parameter. */
	public static class ParameterStrategy extends UserTimeZoneStrategy {
		/**
		 * Returns null when the request has no tz parameter.
		 */
		protected String retrieveTimeZoneID(HttpServletRequest request, HttpServletResponse response) {
			return request.getParameter("tz");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		// Installed after the server starts, so the echo requests of these tests ask this
		// strategy.
		DateTime.setTimeZoneStrategy(new ParameterStrategy());
	}

	/** @return the session cookie of a user who has logged on */
	static String logon() throws Exception {
		// The JSESSIONID that the logon reply sets is returned in Cookie header form, so callers
		// can append further cookies after "; ".
		WebApp.Reply r = WebApp.call("/auth/logon", WebApp.form("contextXML", "<context><USERID>tom</USERID><PASSWORD>tom</PASSWORD></context>"));
		return "JSESSIONID=" + r.cookie("JSESSIONID");
	}

	@Test
	public void requestRunsInTheZoneOfTheUsersCookie() throws Exception {
		// Asia%2FTokyo is decoded to Asia/Tokyo. The second call adds discount=15%, which is not
		// valid URL encoding, and the zone cookie must still be read.
		assertEquals("user=tom;tz=Asia/Tokyo", WebApp.call("/secure/echo", null, "Cookie", logon() + "; userTimeZone=Asia%2FTokyo").body());
		// beside a cookie of another application that is not URL encoded
		assertEquals("user=tom;tz=Asia/Tokyo", WebApp.call("/secure/echo", null, "Cookie", logon() + "; discount=15%; userTimeZone=Asia%2FTokyo").body());
	}

	@Test
	public void sessionComesBeforeCookieBeforeRetrievalAndUnknownZonesGiveGmt() throws Exception {
		String session = logon();
		// A new session with no zone cookie takes Europe/Paris from the parameter.
		WebApp.Reply r = WebApp.call("/secure/echo?tz=Europe/Paris", null, "Cookie", session);
		assertEquals("user=tom;tz=Europe/Paris", r.body());
		assertEquals("Europe%2FParis", r.cookie("userTimeZone"));

		String cookies = session + "; userTimeZone=Asia%2FTokyo";
		// In the same session, the zone already held by the session wins over both the Tokyo
		// cookie and tz=UTC.
		assertEquals("user=tom;tz=Europe/Paris", WebApp.call("/secure/echo?tz=UTC", null, "Cookie", cookies).body());

		// A fresh logon, so that no stored zone hides how the unknown ID is handled.
		r = WebApp.call("/secure/echo?tz=Mars/Olympus", null, "Cookie", logon());
		assertEquals("user=tom;tz=GMT", r.body());
		assertEquals("GMT", r.cookie("userTimeZone"));
	}

	@Test
	public void aFailedParseInAnotherZoneKeepsTheFormatsZone() throws Exception {
		SafeDateFormat f = new SafeDateFormat("yyyy-MM-dd HH:mm");
		String zone = f.getSafeInstance().getTimeZone().getID();
		try {
			// UTC is used when the format's own zone is already Asia/Tokyo, so the parse always
			// runs in a zone different from the format's.
			f.parse("noon", TimeZone.getTimeZone(zone.equals("Asia/Tokyo") ? "UTC" : "Asia/Tokyo"));
			fail("parsed");
		} catch (ParseException e) {
		}
		// The format's own zone must be restored even though parse threw.
		assertEquals(zone, f.getSafeInstance().getTimeZone().getID());
	}
}
