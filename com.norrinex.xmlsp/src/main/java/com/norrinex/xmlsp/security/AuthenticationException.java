/*
 * Checked exception for authentication failures, carrying a message and optionally the underlying
 * cause.
 */
package com.norrinex.xmlsp.security;

import com.norrinex.xmlsp.NestedCheckedException;

public class AuthenticationException extends NestedCheckedException
{
    public AuthenticationException(String s)
    {
        super(s);
    }

    public AuthenticationException(String s, Throwable ex)
    {
        super(s, ex);
    }
}
