package com.norrinex.xmlsp.transaction;

/** 
 * Provides an exception when transaction is in an illegal state, such as committing a transaction 
 * marked as rollback only  
 */
public class IllegalStateException extends Exception {
  /**
   * Checked, and in this package it hides java.lang.IllegalStateException.
   */
  public IllegalStateException(String msg) {
    super(msg);
  }
  
}
