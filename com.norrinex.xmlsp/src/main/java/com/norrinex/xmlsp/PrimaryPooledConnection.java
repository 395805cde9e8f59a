package com.norrinex.xmlsp;

import com.norrinex.util.SystemFunctions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Connections of the named pools (DataSources at java:comp/env/name), bound to the
 * thread: while a thread holds a connection of a pool it gets the same one again, so
 * the work done between UserTransaction.begin() and commit() or rollback() goes through
 * one connection. The connection goes back to the pool once it has been released as
 * many times as it was got.
 */
public class PrimaryPooledConnection {

	static Logger logger = Logger.getLogger(PrimaryPooledConnection.class);

	private static class Held {
		Connection connection;
		int count;
	}

	/**
	 * One map per thread, from pool name to its Held entry. Threads never see each other's map, so
	 * no locking is needed.
	 */
	private static ThreadLocal threadConnections = new ThreadLocal() {
		@Override
		protected Object initialValue() {
			return new HashMap();
		}
	};

	/**
	 * @return the thread's connection of the pool, or a new one from the pool
	 * @param connectionName name of the pool
	 * @throws SQLException if no connection can be had
	 */
	public static Connection getConnection(String connectionName) throws SQLException {
		Map held = (Map) threadConnections.get();
		Held h = (Held) held.get(connectionName);
		if (h == null) {
			h = new Held();
			try {
				h.connection = SystemFunctions.getConnection(connectionName);
			} catch (SQLException e) {
				// An SQLException passes through unchanged; anything else is wrapped so callers
				// deal with one exception type.
				throw e;
			} catch (Exception e) {
				throw new SQLException("Cannot get connection " + connectionName + ": " + e, e);
			}
			// Stored only after a connection was got, so a failed attempt binds nothing and the
			// next call tries again.
			held.put(connectionName, h);
		}
		h.count++;
		return h.connection;
	}

	/**
	 * Releases a connection got from getConnection; the last release gives it back to the pool.
	 */
	public static void releaseConnection(Connection connection) {
		Map held = (Map) threadConnections.get();
		for (Iterator i = held.values().iterator(); i.hasNext();) {
			Held h = (Held) i.next();
			// Matched by identity. A connection this thread does not hold skips the count and goes
			// straight back to the pool.
			if (h.connection == connection) {
				// Got twice, released once: count drops to 1 and the connection stays bound. The
				// second release hands it back.
				if (--h.count > 0)
					return;
				i.remove();
				break;
			}
		}
		try {
			SystemFunctions.releaseConnection(connection);
		} catch (Exception e) {
			// Release failures are only logged; the entry is already gone by then.
			logger.error("Error releasing connection", e);
		}
	}
}
