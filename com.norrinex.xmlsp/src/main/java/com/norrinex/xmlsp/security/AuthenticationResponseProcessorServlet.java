/*
 * Processes a submitted logon. It reads USERID and PASSWORD through ServletParameters and passes
 * them to AuthenticationUtil.logon. It then answers with an XML acknowledgement: either an empty
 * AUTHENTICATION_SUCCESS element or an AUTHENTICATION_FAILURE element wrapping an ERROR message.
 * POST is handled as GET.
 */
package com.norrinex.xmlsp.security;

import com.norrinex.xmlsp.ServletParameters;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AuthenticationResponseProcessorServlet extends HttpServlet
{
    static Logger logger = Logger.getLogger(AuthenticationResponseProcessorServlet.class);

    public AuthenticationResponseProcessorServlet()
    {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String userid = null;
        String password = null;

        ServletParameters params = new ServletParameters(request);

        userid = params.get("USERID");
        password = params.get("PASSWORD");

        String authenticationError = null;
        boolean authenticated = false;

        try
        {
            // logon treats null as empty, trims both values and records userid_old in the session.
            // A false result means the pair was rejected. An AuthenticationException, for example
            // when the configured authenticator class cannot be loaded, supplies its own message
            // instead.
            authenticated = AuthenticationUtil.logon(userid, password, request, response);

            if (!authenticated)
                  authenticationError = "Failed to authenticate submitted userid/password pair";
        }
        catch (AuthenticationException e)
        {
            authenticationError = e.getMessage();
        }

        response.setContentType("text/xml; charset=utf-8");
        PrintWriter out = response.getWriter();

        // A null error means success; the empty-string result then selects the success element
        // below.
        if (authenticationError != null)
            authenticationError = "<ERROR><![CDATA[" + authenticationError + "]]></ERROR>";
        else
            authenticationError = "";

        String ackhowledgement = null;

         if (authenticationError.equals(""))
             ackhowledgement = "<AUTHENTICATION_SUCCESS/>";
         else
             ackhowledgement = "<AUTHENTICATION_FAILURE>" + authenticationError + "</AUTHENTICATION_FAILURE>";

         // Both outcomes go out with the default status, so the client tells them apart only by
         // the root element.
         out.write(ackhowledgement);
         if (logger.isDebugEnabled())
            logger.debug("Aknowledgement sent:" + ackhowledgement);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doGet(request, response);
    }

}
