package com.norrinex.xmlsp.transaction;

import com.norrinex.xmlsp.PrimaryPooledConnection;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A default implementation of UserTransaction. Supports one connection. The connection is 
 * gotten from the connection pool with the call to begin() and returned to the connection 
 * pool in the commit() and rollback() methods.
 */
public class UserTransactionImpl implements UserTransaction{
  static Logger logger = Logger.getLogger(UserTransactionImpl.class);
  /**
   * Once set, this flag is never cleared, so every later commit on this object rolls back and
   * throws.
   */
  private boolean _rollbackOnly = false;
  private String _connectionName = null;
  private Connection _connection = null;

  /** 
   * Constructor.
   * @param connectionName The name of the pooled connection the transaction is begun on
   */
  public UserTransactionImpl(String connectionName){
    _connectionName = connectionName;        
  }
    
  /** 
   * Begins a transaction. Gets a connection from the connection pool and sets the autocommit
   * to false.
   * @throws SystemException if the connection can not be gotten or set to false on autocommit
   */
  public void begin() throws SystemException {
    try {
    	_connection = PrimaryPooledConnection.getConnection(_connectionName);
	    _connection.setAutoCommit(false);
    }catch(SQLException e) {
    	String msg = "Could not begin transaction";
      logger.error(msg, e);
      // The connection is held here only when setAutoCommit failed. It is returned to the pool so
      // a failed begin does not keep it.
      if (_connection != null) {
        PrimaryPooledConnection.releaseConnection(_connection);
        _connection = null;
      }
      throw new SystemException(msg);
    }
    logger.info("BEGIN TRAN "+_connectionName);
  }
    
  /**
   * Commits the transaction. Sets autocommit back to true and return the connection to the connection pool
   * @throws IllegalStateException if the transaction is marked as rollback only; it is rolled back instead
   * @throws SystemException if the commit fails or the autocommit can not be set to true
   */
  public void commit() throws SecurityException, IllegalStateException, SystemException {
    if(_rollbackOnly) {
      // rollback releases the connection, so after this exception a new begin is needed before the
      // object can be used again.
      rollback();
      throw new IllegalStateException("Could not commit transaction marked as RollbackOnly. Rolled back instead.");        
    }
	  try {
      // If commit or setAutoCommit fails, the connection is neither released nor cleared. The
      // caller can still call rollback, which returns it to the pool.
      _connection.commit();
	    _connection.setAutoCommit(true);
    }catch(SQLException e) {
    	String msg = "Could not commit transaction";
      logger.error(msg, e);
      throw new SystemException(msg);
    }    
    PrimaryPooledConnection.releaseConnection(_connection);    
    _connection = null;
    logger.info("COMMIT TRAN "+_connectionName);
  }
    
  /** 
   * Rolls the transaction back. Sets autocommit back to true, and return the connection to the connection pool
   * @throws SystemException if the rollback fails or autocommit can not be set to true
   */
  public void rollback() throws IllegalStateException, SecurityException, SystemException {
    try {
    	_connection.rollback();
	  	_connection.setAutoCommit(true);
    }catch(SQLException e) {
    	String msg = "Could not rollback transaction";
      logger.error(msg, e);
      throw new SystemException(msg);
    }finally {
	    // Released whether or not the rollback succeeded. After this, _connection is null until
	    // the next begin.
	    PrimaryPooledConnection.releaseConnection(_connection);   
	    _connection = null;
    }
	logger.info("ROLLBACK TRAN "+_connectionName);
  }
  
  /** 
   * Sets the "_rollbackOnly" flag to true 
   */
  public void setRollbackOnly() throws IllegalStateException, SystemException {
    _rollbackOnly = true;    
  }
  
  //not implemented
  public int getStatus() throws SystemException {
    // Always 0, whatever the transaction state.
    return 0;
  }
    
  //not implemented
  public void setTransactionTimeout(int seconds) throws SystemException {
  }

}
