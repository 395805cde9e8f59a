package com.norrinex.xmlsp.transaction;

import com.norrinex.xmlsp.NestedCheckedException;

/** 
 * Provides a checked exception for a problem with the system, for example with beginning a new transaction 
 */
public class SystemException extends NestedCheckedException {
  public SystemException(String msg) {
    super(msg);
  }

  /**
   * Checked; pass the underlying failure as ex so its cause stays attached.
   */
  public SystemException(String msg, Throwable ex) {
    super(msg, ex);
  }
  
}
