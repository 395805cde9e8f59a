/*
 * Callback pair that ServiceManager invokes around each request AuthorizationFilter lets through.
 * An exception thrown here is logged and does not stop the request or other listeners.
 */
package com.norrinex.xmlsp.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServiceListener
{

    /**
     * Called before servicing request.
     */
    void serviceBegin(HttpServletRequest request, HttpServletResponse  response);

    /**
     * Called after servicing request.
     */
    void serviceEnd(HttpServletRequest request, HttpServletResponse  response);

}
