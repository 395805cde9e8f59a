package com.norrinex.xmlsp.security;

import java.util.Properties;

/** Defines interface with a user authentication module */

public interface IAuthentication
{
    /** Performs user authentication; authentication method is for the implementor
     *  to decide; only give-in is the interface function signature
     *
     *  @param userId      User identifier
     *  @param password    User password
     *  @param properties  Authenticator-specific properties
     *
     *  @return true if user authentication is successful, false otherwise
     *
     *  @throws AuthenticationException if requested authentication could not be fulfilled
     *
     */

    boolean authenticateUser(String userId, String password, Properties properties) throws AuthenticationException;

    /** Changes user password
     *
     *  @param userId      User identifier
     *  @param oldPassword Old (existing) password
     *  @param newPassword New password
     *  @param properties  Authenticator-specific properties
     *  
     *  @return true if the password has been changed, false otherwise
     *
     *  @throws AuthenticationException if requested change could not be fulfilled
     *
     */
    boolean changePassword(String userId, String oldPassword, String newPassword, Properties properties) throws AuthenticationException;
}
