/*
 * Runs JDBC code inside the test web application through WebApp.inApp, against the DataSource
 * named by WebApp.DS and an EMPLOYEE table reset before each test. User transactions commit or
 * roll back updates made through PrimaryPooledConnection, and a rollback-only transaction refuses
 * to commit. SecondaryPooledConnection closes a released connection and gives null for an unknown
 * pool. ServletBase.executeSQL returns the first row keyed by column name and throws
 * NoDataException for a query that fails.
 */
package com.norrinex.xmlsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrinex.xmlsp.transaction.IllegalStateException;
import com.norrinex.xmlsp.transaction.SystemException;
import com.norrinex.xmlsp.transaction.UserTransaction;
import com.norrinex.xmlsp.transaction.UserTransactionFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transactions and pooled connections over the web application's DataSource jdbc/test,
 * run as the web application's code runs.
 */
public class ConnectionTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Before
	public void reset() throws Exception {
		WebApp.resetEmployees();
	}

	// DAO code: works on the thread's connection of the pool
	static void rename(int id, String name) throws SQLException {
		// While the thread holds a connection of this pool, getConnection returns that same one,
		// so the update joins the open transaction. The release in finally only lowers the hold
		// count, and the connection goes back to the pool only when the count reaches zero.
		Connection conn = PrimaryPooledConnection.getConnection(WebApp.DS);
		try (PreparedStatement st = conn.prepareStatement("UPDATE EMPLOYEE SET NAME = ? WHERE ID = ?")) {
			st.setString(1, name);
			st.setInt(2, id);
			st.executeUpdate();
		} finally {
			PrimaryPooledConnection.releaseConnection(conn);
		}
	}

	static Object name(int id) throws Exception {
		// The assertions below rely on this read not seeing updates the open transaction has not
		// yet committed.
		return WebApp.value("SELECT NAME FROM EMPLOYEE WHERE ID = " + id);
	}

	@Test
	public void userTransactionCommitsAndRollsBack() throws Exception {
		WebApp.inApp(() -> {
			UserTransaction tx = UserTransactionFactory.getUserTransaction(WebApp.DS);
			tx.begin();
			rename(2, "Robert");
			rename(3, "Caroline");
			// Still the old name, because the renames are not committed yet.
			assertEquals("Bob", name(2));
			// Both renames went through the one thread-held connection, so a single rollback
			// undoes them together.
			tx.rollback();
			assertEquals("Bob", name(2));
			assertEquals("Carol", name(3));

			tx.begin();
			rename(2, "Robert");
			tx.commit();
			assertEquals("Robert", name(2));
			return null;
		});
	}

	@Test
	public void rollbackOnlyAndMissingPoolsAreRefused() throws Exception {
		WebApp.inApp(() -> {
			UserTransaction tx = UserTransactionFactory.getUserTransaction(WebApp.DS);
			tx.begin();
			rename(2, "Robert");
			tx.setRollbackOnly();
			try {
				// Commit must throw the transaction package's IllegalStateException, not the one
				// in java.lang, and leave the row unchanged.
				tx.commit();
				fail("rollback-only transaction committed");
			} catch (IllegalStateException e) {
				assertEquals("Bob", name(2));
			}
			// xmlsp.properties names jdbc/xmlsp, which this web application does not have
			try {
				// The no-argument factory uses the pool configured in xmlsp.properties. Because
				// this application lacks that pool, begin fails with this fixed message.
				UserTransactionFactory.getUserTransaction().begin();
				fail("transaction without a DataSource");
			} catch (SystemException e) {
				assertEquals("Could not begin transaction", e.getMessage());
			}
			return null;
		});
	}

	@Test
	public void secondaryPoolHandsOutAndTakesBackConnections() throws Exception {
		WebApp.inApp(() -> {
			Connection conn = SecondaryPooledConnection.getConnection(WebApp.DS);
			java.sql.ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM EMPLOYEE WHERE ID = 1");
			assertTrue(rs.next());
			assertEquals("Alice", rs.getString(1));
			SecondaryPooledConnection.releaseConnection(conn);
			// For this pool, release closes the connection instead of keeping it for the thread.
			assertTrue(conn.isClosed());
			// An unknown pool name gives null rather than an exception.
			assertNull(SecondaryPooledConnection.getConnection("jdbc/none"));
			return null;
		});
	}

	@Test
	public void executeSqlReturnsTheFirstRowByColumnName() throws Exception {
		WebApp.inApp(() -> {
			Hashtable args = new Hashtable();
			args.put("arg1", "IT");
			// The value under "arg1" fills the single ? parameter, and only the first row of the
			// ordered result comes back.
			Hashtable row = new ServletBase().executeSQL(WebApp.DS, "SELECT ID, NAME, HIRED, DEPT FROM EMPLOYEE WHERE DEPT = ? ORDER BY ID", args);
			// Numeric columns come back as Double, hence 1.0 for the ID.
			assertEquals(1.0, row.get("ID"));
			assertEquals("Alice", row.get("NAME"));
			assertEquals(Date.valueOf("2020-03-01"), row.get("HIRED"));
			assertEquals("IT", row.get("DEPT"));
			try {
				new ServletBase().executeSQL(WebApp.DS, "SELECT NOTHING FROM EMPLOYEE", new Hashtable());
				fail("bad SQL gave a row");
			} catch (NoDataException e) {
				// Only the tail is checked: the no-data text followed by the SQL. The text before
				// the colon is not checked.
				assertTrue(e.getMessage(), e.getMessage().endsWith(":No Data Found for SELECT NOTHING FROM EMPLOYEE"));
			}
			return null;
		});
	}
}
