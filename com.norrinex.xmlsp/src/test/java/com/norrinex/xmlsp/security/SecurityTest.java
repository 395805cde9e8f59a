package com.norrinex.xmlsp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrinex.xmlsp.WebApp;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AuthorizationFilter in front of /secure/*, the challenge at /auth/challenge and the logon at /auth/logon.
 */
public class SecurityTest {

	/**
	 * The challenge sent when no user is known: USERID and PASSWORD are empty, and the logon
	 * include URL and context path are filled in.
	 */
	static final String CHALLENGE_EMPTY = "<AUTHENTICATION_CHALLENGE><USERID></USERID><LOGON_INCLUDE_URL>/logon.html</LOGON_INCLUDE_URL>"
			+ "<PASSWORD></PASSWORD><CONTEXT_PATH>/app</CONTEXT_PATH></AUTHENTICATION_CHALLENGE>";

	/** An authenticator that refuses with an error. */
	public static class LockedAuthenticator extends EchoAuthenticator {
		/**
		 * Throws on every call, with the user id in the message, so the failure text in the reply
		 * can be checked exactly.
		 */
		public boolean authenticateUser(String userId, String password, Properties properties) throws AuthenticationException {
			throw new AuthenticationException("Account " + userId + " is locked");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/**
	 * The user id and password are put into the XML as given, without escaping.
	 */
	static WebApp.Reply logon(String userid, String password) throws Exception {
		return WebApp.call("/auth/logon", WebApp.form("contextXML",
				"<context><USERID>" + userid + "</USERID><PASSWORD>" + password + "</PASSWORD></context>"));
	}

	/**
	 * The varargs are header name and value pairs handed to WebApp.call.
	 */
	static String secure(String... headers) throws Exception {
		return WebApp.call("/secure/echo", null, headers).body();
	}

	@Test
	public void loggedOnRequestsPassAndOthersGetTheChallenge() throws Exception {
		assertEquals(CHALLENGE_EMPTY, secure());

		// The user id has spaces around it, but the cookie and the echo show plain alice, so the
		// submitted id is trimmed.
		WebApp.Reply r = logon(" alice ", "alice");
		assertEquals("<AUTHENTICATION_SUCCESS/>", r.body());
		assertEquals("alice", r.cookie("currentUser"));
		// The session cookie is enough for the request to reach the echo page, which starts with
		// the user's name.
		assertTrue(secure("Cookie", "JSESSIONID=" + r.cookie("JSESSIONID")).startsWith("user=alice;"));
		// a new session of a client that still has the cookie logs on again
		assertEquals(CHALLENGE_EMPTY, secure("Cookie", "currentUser=alice"));
	}

	@Test
	public void badLogonIsRefusedAndTheChallengeOffersItAgain() throws Exception {
		WebApp.Reply r = logon("bob", "secret");
		assertEquals("<AUTHENTICATION_FAILURE><ERROR><![CDATA[Failed to authenticate submitted userid/password pair]]></ERROR></AUTHENTICATION_FAILURE>", r.body());
		assertNull(r.cookie("currentUser"));
		// After a failed logon, the challenge for that session shows the submitted user id in
		// CDATA but leaves PASSWORD empty.
		assertEquals("<AUTHENTICATION_CHALLENGE><USERID><![CDATA[bob]]></USERID><LOGON_INCLUDE_URL>/logon.html</LOGON_INCLUDE_URL>"
				+ "<PASSWORD></PASSWORD><CONTEXT_PATH>/app</CONTEXT_PATH></AUTHENTICATION_CHALLENGE>",
				secure("Cookie", "JSESSIONID=" + r.cookie("JSESSIONID")));
	}

	@Test
	public void authenticatorErrorsAreReported() throws Exception {
		// The authenticator class name is static and shared by every request, so it is saved here
		// and restored in finally.
		String configured = AuthenticationUtil._authenticatorClass;
		try {
			AuthenticationUtil._authenticatorClass = LockedAuthenticator.class.getName();
			assertEquals("<AUTHENTICATION_FAILURE><ERROR><![CDATA[Account carol is locked]]></ERROR></AUTHENTICATION_FAILURE>",
					logon("carol", "carol").body());
			// A class that cannot be loaded is reported in the failure body, with the
			// ClassNotFoundException nested in the message.
			AuthenticationUtil._authenticatorClass = "no.such.Authenticator";
			String body = logon("carol", "carol").body();
			assertTrue(body, body.contains("Could not plug-in authenticator class; nested exception is java.lang.ClassNotFoundException: no.such.Authenticator"));
		} finally {
			AuthenticationUtil._authenticatorClass = configured;
		}
	}

	/**
	 * Neither a query string nor an _async_ header of true or false lets a request past the filter
	 * without a logon.
	 */
	@Test
	public void onlyTheBootstrapPagesPassWithoutLogon() throws Exception {
		assertEquals(CHALLENGE_EMPTY, WebApp.call("/secure/echo?test", null).body());
		assertEquals(CHALLENGE_EMPTY, secure("_async_", "true"));
		assertEquals(CHALLENGE_EMPTY, secure("_async_", "false"));
		// a page whose name only begins like a bootstrap page's
		assertEquals(CHALLENGE_EMPTY, WebApp.call("/secure/message.jspx", null).body());
		// The exact page message.jsp passes without a logon, while message.jspx above does not.
		assertNotEquals(CHALLENGE_EMPTY, WebApp.call("/secure/message.jsp", null).body());
	}
}
