package com.norrinex.xmlsp.transaction;

/** 
 * Interface containing methods for interacting with transactions. Allows an object to take part in a 
 * transaction inside and outside of an EJB container. Supports transactions for multiple connections.
 * A transaction allows a working with a connection to be committed or rolled back as an atomic unit. 
 */
public interface UserTransaction {
  /**
   * Steps:
   *   1. Get connection (_connection) from connection pool
   *   2. Set autocommit to false
   */
  public void begin() throws SystemException;
  
  /**
   * Steps:
   *   1. Commit "_connection"
   *   2. Set autocommit to true
   *   3. Call PrimaryPooledConnection.releaseConnection(_connection), and null "_connection"
   */
  public void commit() throws IllegalStateException, SystemException;
  
  /**
   * Steps:
   *   1. Rollback "_connection"
   *   2. Set autocommit to true
   *   3. Call PrimaryPooledConnection.releaseConnection(_connection), and null "_connection"
   */
  public void rollback() throws IllegalStateException, SystemException;
  
  /**
   * Mark a transaction as rollback only 
   * Set flag "_rollbackOnly" to true
   */
  public void setRollbackOnly() throws IllegalStateException, SystemException;
}
