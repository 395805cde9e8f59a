package com.norrinex.xmlsp.transaction;

import com.norrinex.xmlsp.XmlspProperties;

import org.apache.log4j.Logger;

/** 
 * Sets up the default UserTransactionImpl object 
 */
public class UserTransactionFactory {
  Logger logger = Logger.getLogger(UserTransactionFactory.class);

  /**
   * Public function to get a default UserTransactionImpl object. For use inside stateless sessionBeans,
   * outside of the EJB container. Throws an exception if the default connection name is not in the property file.
   * @return The new UserTransactionImpl object.
   */  
  public static UserTransaction getUserTransaction(){
    XmlspProperties prop = null;
    String connectionName = null;
    try {
      prop = XmlspProperties.getInstance();
      // A non-String value fails the cast with ClassCastException, which is also wrapped below.
      connectionName = (String)prop.get("transaction.defaultConnectionName");
    }  catch (RuntimeException e) {
    	throw new DefaultConnectionNotDefinedException("Can not read connection name for no-arg getUserTransaction()", e);
  	}
    // Outside the try, so failures building the transaction are not wrapped.
    return getUserTransaction(connectionName);    
  }

  /** 
   * Public function to get a UserTransactionImpl object using a given connection name
   * @param connectionName The connection name used to create the UserTransactionImpl object
   * @return The new UserTransactionImpl object.
   */
  public static UserTransaction getUserTransaction(String connectionName){    
  	// Each call returns a new instance; nothing is cached or shared.
  	return new UserTransactionImpl(connectionName);    
  }


}
