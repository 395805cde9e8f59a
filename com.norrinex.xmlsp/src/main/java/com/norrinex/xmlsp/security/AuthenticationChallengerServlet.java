/*
 * Builds an XML logon challenge for a client. The USERID and PASSWORD elements are pre-filled from
 * values kept in an existing session under userid_old and password_old. A LOGON_INCLUDE_URL
 * element is added only when that servlet init parameter is configured. POST is handled exactly as
 * GET. The response also carries the request's context path, so the client can form URLs relative
 * to the application.
 */
package com.norrinex.xmlsp.security;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AuthenticationChallengerServlet extends HttpServlet
{
    static Logger logger = Logger.getLogger(AuthenticationChallengerServlet.class);

    public AuthenticationChallengerServlet(){}

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String userid = null;
        String password = null;

	// getSession(false) reads earlier values without creating a session just for this; with no
	// session, both fields stay empty.
	HttpSession session = request.getSession(false);
	if (session != null)
	{
	    userid   = (String)session.getAttribute("userid_old");
            password = (String)session.getAttribute("password_old");
	}

        // Null attributes become empty strings so the equality tests and concatenation below never
        // see null; an empty value yields an empty element such as <USERID></USERID>.
        if (userid == null)
            userid = "";

        if (password == null)
            password = "";

        String logonIncludeUrl = getInitParameter("LOGON_INCLUDE_URL");
        // A missing init parameter produces no element at all rather than an empty one.
        if (logonIncludeUrl == null)
            logonIncludeUrl = "";
        else
            logonIncludeUrl = "<LOGON_INCLUDE_URL>" + logonIncludeUrl + "</LOGON_INCLUDE_URL>";

        // Only non-empty values are wrapped in CDATA, and escapeCData splits any "]]>" inside; for
        // example "a]]>b" becomes "a]]]]><![CDATA[>b", which parses back to the original text.
        if (!userid.equals(""))
           userid = "<![CDATA[" + escapeCData(userid) + "]]>";

        if (!password.equals(""))
           password = "<![CDATA[" + escapeCData(password) + "]]>";

        // The content type is set before getWriter so the writer encodes the XML as UTF-8.
        response.setContentType("text/xml; charset=utf-8");
        PrintWriter out = response.getWriter();

        String challenge =
                        "<AUTHENTICATION_CHALLENGE>" +
                        "<USERID>" + userid + "</USERID>" +
                        logonIncludeUrl +
                        "<PASSWORD>" + password + "</PASSWORD>" +
                        "<CONTEXT_PATH>" +
                        request.getContextPath() +
                        "</CONTEXT_PATH>" +
                        "</AUTHENTICATION_CHALLENGE>";

        out.write(challenge);
        if (logger.isDebugEnabled())
            logger.debug("Challenge sent:" + challenge);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doGet(request, response);
    }

    // Splits any CDATA end marker so the value cannot close the CDATA section
    private static String escapeCData(String value)
    {
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

}
