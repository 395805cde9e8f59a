package com.norrinex.xmlsp.security;

import java.util.Properties;

/** Initial test-bed authenticator implementation which returns true if password
 *  is identical to userid specified.
 */

public class EchoAuthenticator implements IAuthentication
{
    public EchoAuthenticator()
    {
    }

    /**
     * True only when both values are non-null and equal; any null gives false.
     */
    public boolean authenticateUser(String userId, String password, Properties properties) throws AuthenticationException
    {
        if ((userId != null) && (password != null))
            return userId.equals(password);
        else
            return false;
    }

    /**
     * Password changes are never supported here.
     */
    public boolean changePassword(String userId, String oldPassword, String newPassword, Properties properties) throws AuthenticationException
    {
        return false;
    }
}
