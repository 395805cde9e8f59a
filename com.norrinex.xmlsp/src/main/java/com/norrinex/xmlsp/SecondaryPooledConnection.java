package com.norrinex.xmlsp;

import com.norrinex.util.SystemFunctions;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class SecondaryPooledConnection {
	
	static Logger logger = Logger.getLogger(SecondaryPooledConnection.class);

	
	/**
	 * Provides access to a connection for sharing it's pooling mechanism
	 * with a secondary jdbc library.
	 *
	 * @return A connection from the pool, or null if it could not be obtained
	 * @param  connectionName Name of the connection
	 */		
	public static Connection getConnection(String connectionName) {
		// Stays null if either lookup throws. The error is logged, not rethrown, so callers must
		// check for null.
		Connection conn = null;
		try {
			Object connCache = SystemFunctions.getConnectionCache(connectionName);
			conn = SystemFunctions.getConnection(connCache);
		} catch (Exception e) {
			SecondaryPooledConnection.logger.error("Error getting connection", e);
		}
		return conn;
	}

	/**
	 * Releases a connection back to the pool.
	 * 
	 * @param connection The connection to release
	 */
	public static void releaseConnection(Connection connection) {
		// A failed release is only logged, so callers never see an exception here.
		try {
			SystemFunctions.releaseConnection(null, connection);
		} catch (Exception e) {
			SecondaryPooledConnection.logger.error("Error releasing connection", e);
		}
	}
	
}
