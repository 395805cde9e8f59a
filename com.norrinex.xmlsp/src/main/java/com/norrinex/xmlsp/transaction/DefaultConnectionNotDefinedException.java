package com.norrinex.xmlsp.transaction;

import com.norrinex.xmlsp.NestedRuntimeException;

/** 
 * Provides a runtime exception for calling session bean getUserTransaction() without parameters when 
 * the default connection name is not configured 
 */
public class DefaultConnectionNotDefinedException extends NestedRuntimeException {
  /**
   * Unchecked, so callers need not declare it; the cause form takes only a RuntimeException.
   */
  public DefaultConnectionNotDefinedException(String msg) {
    super(msg);
  }

  public DefaultConnectionNotDefinedException(String msg, RuntimeException ex) {
    super(msg, ex);
  }
  
}
