/*
 * Gets JDBC connections from a DataSource looked up by name under the JNDI java:comp/env context,
 * and closes them again.
 */
package com.norrinex.util;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class SystemFunctions {

	public static Object getConnectionCache(String cacheName) throws Exception {
		Context ctx = new InitialContext();
		DataSource ds = (DataSource)ctx.lookup("java:comp/env/"+cacheName);	
		return ds;
	}
	/**
	 * Takes an object returned by getConnectionCache; anything else fails the DataSource cast.
	 */
	public static Connection getConnection( Object dataSource ) throws Exception {
		DataSource ds = (DataSource) dataSource;
		return ds.getConnection(); 
	}
	public static Connection getConnection(String cacheName) throws Exception {
		DataSource ds = (DataSource) getConnectionCache(cacheName);
		return ds.getConnection(); 
	}
	/**
	 * The data source is not used; release just closes the connection.
	 */
	public static void releaseConnection( Object dataSource, Connection conn ) throws Exception{
		conn.close();
	}
	public static void releaseConnection(Connection conn ) throws Exception {
		conn.close();
	}
}
