package com.norrinex.xmlsp.security;

import com.norrinex.xmlsp.CachedProperties;
import com.norrinex.xmlsp.CookieUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/** Provides utility functions to perform user authentication
 *  and authorized access checking; supports userid/password validation via
 *  pluggable authentication modules (implementing IAuthentication interface)
 */

public class AuthenticationUtil
{
    static Logger logger = Logger.getLogger(AuthenticationUtil.class);

    static String _authenticatorClass = null;

    // XMLSP configuration properties file
    //
    static
    {
        // Read once at class load. The config file comes from the xmlsp.configuration system
        // property, otherwise xmlsp.properties. The authenticator defaults to EchoAuthenticator.
        String propertiesFileName = System.getProperty("xmlsp.configuration");
        if (propertiesFileName == null)
            propertiesFileName = "xmlsp.properties";
        
        _authenticatorClass = CachedProperties.get(propertiesFileName, "authenticator.class", "com.norrinex.xmlsp.security.EchoAuthenticator");
    }

    /** Returns the current user id from the session attribute 'currentUser';
     *  null if none is set.
     *
     *  @param request    HTTP request object
     */
    public static String getCurrentUser(HttpServletRequest request)
    {
        // Creates a session if none exists.
        HttpSession session = request.getSession(true);
        String currentUser = (String)session.getAttribute("currentUser");
        if (currentUser != null)
        {
           // A blank or whitespace-only user counts as no user.
           if (currentUser.trim().equals(""))
               currentUser = null;
        }
        if (currentUser == null )
        {
            if(logger.isDebugEnabled())
                logger.debug("No currentUser session attribute found");
        }
        return currentUser;

    }

    /** Performs current user authorization checks; intended to be called from
     *  {@link com.norrinex.xmlsp.security.AuthorizationFilter} chained into
     *  web application filtering chain.
     *
     *  Currently the restriction control is limited to presence of current
     *  user id in HttpSession object; the currentUser cookie timeout gets renewed.
     *
     *  @param request    HTTP request object
     *  @param response   HTTP response object
     *
     *  @return           true when the request is authorized, false otherwise
     */
    public static boolean isAuthorized(HttpServletRequest request, HttpServletResponse response)
    {
	boolean result = false;
	
        // bootstrap
        if (request.getServletPath().endsWith("/message.jsp"))
            return true;

        // bootstrap
        if (request.getServletPath().endsWith("/mtupdate.jsp"))
            return true;

	HttpSession session = request.getSession(true);
        String currentUser = (String)session.getAttribute("currentUser");
        if (currentUser != null)
        {
           if (currentUser.trim().equals(""))
               currentUser = null;
        }
        if (currentUser == null )
        {
            if(logger.isDebugEnabled())
                logger.debug("No currentUser session attribute found");
        }
        else // renew current user cookie timeout
        {
            // The cookie lifetime is renewed on every authorized request.
            renewAuthCookie(session, response, currentUser);
        }
        result = (currentUser != null);

	if (logger.isDebugEnabled())
        {
	    if (result)
		logger.debug("User " + currentUser + " authorized");
	    else
		logger.debug("Not authorized");
	}
        return result;

    }

    /** Performs logon sequence (checking userid/password parameters and
     *  authentication of user from submitted parameters via pluggable modules
     *  implementing IAuthentication interface
     *
     *  Once user authenticated sets session attribute 'currentUser'
     *
     *  @param  request    HTTP request
     *  @param  response   HTTP response
     *
     *  @return            true when successfully authenticated, false otherwise
     */
    public static boolean logon(HttpServletRequest request,
				HttpServletResponse response) throws AuthenticationException
    {
	String userid = request.getParameter("userid");
        String password = request.getParameter("password");

        return logon(userid, password, request, response);
    }

    public static boolean logon(String userid, String password,
                                HttpServletRequest request,
			        HttpServletResponse response)
	throws AuthenticationException
    {
        boolean result = false;

	if (userid == null)
	    userid = "";
	if (password == null)
	    password = "";

	// Both values are trimmed, so leading and trailing spaces in a password are ignored.
	userid = userid.trim();
	password = password.trim();

	HttpSession session = request.getSession(true);
	if (session != null)
	{
	    // The attempted userid is stored before authentication, even when it fails.
	    session.setAttribute("userid_old", userid);
	}
	
	result = authenticateUser(userid, password);
	if (result)
	{
	    if (session != null)
	    {
		if (logger.isDebugEnabled())
		    logger.debug("User " + userid + " has been authenticated");
		// Set only after a successful authentication.
		session.setAttribute("currentUser", userid);
		if (logger.isDebugEnabled())
		    logger.debug("currentUser session attribute and cookie has been set");
		renewAuthCookie(session, response, userid);
	    }
	}
	return result;
    }

    /**
     * Taken from the first session seen and reused for all later calls. A zero value is re-read on
     * every call.
     */
    private static int _maxInactiveInterval = 0;

    public static void renewAuthCookie(HttpSession session, HttpServletResponse response, String userid)
    {
        if (_maxInactiveInterval == 0)
            _maxInactiveInterval = session.getMaxInactiveInterval();
        CookieUtil.setDomainCookie(response, "currentUser", userid, _maxInactiveInterval);
        if (logger.isDebugEnabled())
            logger.debug("currentUser cookie has been set");
    }

    /** Performs userid and password validation via pluggable authenticators
     *  specified in the configuration properties file and implementing
     *  IAuthentication interface.
     *
     *  Authenticator class is picked up from "authenticator.class"
     *
     * @param  userid      user id
     * @param  password    password
     * @return             true if user authentication is a success, else false
     */
    public static boolean authenticateUser(String userid, String password) throws AuthenticationException
    {
        if (logger.isDebugEnabled())
            logger.debug("Attempting authentication for:" + userid);

	boolean result = false;

	if (userid == null)
	    userid = "";
	if (password == null)
	    password = "";

	userid = userid.trim();
	password = password.trim();

	try
	{
	    if (logger.isDebugEnabled())
	        logger.debug("Calling authenticator class:" + _authenticatorClass);
	    // A new authenticator instance per call. The class needs an accessible no-argument
	    // constructor and must implement IAuthentication.
	    Class clazz = Class.forName(_authenticatorClass);
	    IAuthentication authenticator = (IAuthentication)clazz.newInstance();

	    result = authenticator.authenticateUser(userid, password, null);
        }
	catch (Exception e)
	{
	    // AuthenticationException from the authenticator is rethrown as-is. Any other failure,
	    // including a bad class name or cast, is logged and wrapped.
	    if (!(e instanceof AuthenticationException))
	    {
		AuthenticationException ae = new AuthenticationException("Could not plug-in authenticator class", e);
		logger.error(ae);
		throw ae;
	    }
	    throw (AuthenticationException) e;
	}

        return result;
    }

    /** Performs user logoff by removing the currentUser session attribute
     *  and expiring currentUser cookie
     */

    public static void logoff(HttpServletRequest request,
			      HttpServletResponse response)
    {
	HttpSession session = request.getSession(true);
	if (session != null)
	   session.removeAttribute("currentUser");

	// The cookie is overwritten even when no user was logged on.
	CookieUtil.setDomainCookie(response, "currentUser", "EXPIRED", 0);
    }
}
