/*
 * Guards requests through AuthenticationUtil.isAuthorized, which passes message.jsp and
 * mtupdate.jsp paths and otherwise requires a non-blank currentUser session attribute, renewing
 * the cookie when it is found. Authorized requests run down the chain, bracketed by ServiceManager
 * begin and end notifications. Other requests have up to 1024 characters of their body logged and
 * are then forwarded to the path given by the authentication-challenge init parameter. init must
 * run before doFilter, because the forward target and servlet context come from the stored
 * FilterConfig.
 */
package com.norrinex.xmlsp.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**  Simple user authorization filter intended to be used as security filter
 *   checking presence of current user as Session attribute 'currentUser'
 *   The filter is set in "filter chaining" mode; the last of filter transfers
 *   control to any of authorized servlets mapped against request URI;
 *   unauthorized access attempts get forwarded to authenticationChallenger servlet
 */

public class AuthorizationFilter implements Filter
{
    Logger logger = Logger.getLogger(AuthorizationFilter.class);

    private FilterConfig _filterConfig;

    /**
     * Static, so every instance of this filter shares the value last set in init.
     */
    private static String _authenticationChallenger;

    public AuthorizationFilter()
    {
    }


    public void init(FilterConfig filterConfig) throws ServletException
    {
        _filterConfig = filterConfig;

        _authenticationChallenger = _filterConfig.getInitParameter("authentication-challenge");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	        throws java.io.IOException, ServletException
    {

        boolean authorized = false;
	HttpSession session = null;

	HttpServletRequest  req = (HttpServletRequest)request;
	HttpServletResponse res = (HttpServletResponse)response;
	
        // Request parameters are only read and listed when debug logging is on.
        if (logger.isDebugEnabled())
        {
            logger.debug("Intercepted : " + req.getRequestURL());
	    Enumeration e = req.getParameterNames();
	    while (e.hasMoreElements())
            {
		String name = (String)e.nextElement();
		logger.debug("\t" + name + "=" + req.getParameter(name));
            }
        }

        authorized = AuthenticationUtil.isAuthorized(req, res);

	if (authorized)
	{
	    if (logger.isDebugEnabled())
		logger.debug("Authorized");

            // fireServiceEnd sits in finally so listeners get the end event, and the per-thread
            // request references are cleared, even when the chain throws.
            ServiceManager.fireServiceBegin(req, res);
            try
            {
                chain.doFilter(request, response); // Service standard request
            }
            finally
            {
                ServiceManager.fireServiceEnd(req, res);
            }
	    return;
	}

	// log the beginning of the request body
	char[] buffer = new char[1025];
	BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream()));
	// Reads at most 1024 characters, leaving the last slot for the appended newline; a full
	// 1024-character read writes buffer[1024]. A result of -1 means an empty body, so nothing is
	// logged.
	int length = reader.read(buffer, 0, 1024);
	if (length != -1)
	{
	    buffer[length] = '\n';
	    String s = new String(buffer, 0, length+1);
	    logger.debug("\t stream: " + s);
	}

	// Without a stored config there is no context to forward through, so the request fails with a
	// ServletException instead.
	if (_filterConfig != null)
	{
	    ServletContext sc = _filterConfig.getServletContext();
	    sc.getRequestDispatcher(_authenticationChallenger).forward(request, response);
	    if (logger.isDebugEnabled())
	        logger.debug("Forwarded to " + _authenticationChallenger);
	    return;
	}
	
	String error = "Unauthorized access, unable to forward to auth challenger";
	logger.error(error);
	throw new ServletException(error);
    }

    public void destroy()
    {
    }
}
