/*
 * Reads the employee table into EmployeeDTO beans ordered by id, and applies a list of client
 * changes by running one SQL statement per change, in list order. Both public methods look up the
 * DataSource by JNDI, open their own connection and close it in a finally block, so no connection
 * or other state is kept between calls. Checked failures are wrapped in RuntimeException with the
 * cause attached, while runtime failures pass through unchanged.
 */
package com.norrinex.composition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Data access of the sample destination over the web application's DataSource: reads the
 * employee table, and applies the changes a client syncs. Each change is a map with "type"
 * (create, update or delete), "newVersion" and "previousVersion" (maps of EmployeeDTO's properties).
 */
public class EmployeeDAO {

	/** JNDI name of the DataSource. */
	private static final String DATA_SOURCE = "java:comp/env/jdbc/composition";

	//----------------------------------------------------------------------
	public List getEmployees() {
		Connection conn = null;
		try {
			conn = getConnection();
			Statement st = conn.createStatement();
			// Columns are read by position 1 to 3 below, so this select order must stay emp_id,
			// first_name, last_name.
			ResultSet rs = st.executeQuery("select emp_id, first_name, last_name from employee order by emp_id");
			List res = new ArrayList();
			while (rs.next()) {
				EmployeeDTO dto = new EmployeeDTO();
				dto.setEmpId(Integer.valueOf(rs.getInt(1)));
				dto.setFirstName(rs.getString(2));
				dto.setLastName(rs.getString(3));
				res.add(dto);
			}
			st.close();
			return res;
		} catch (Exception e) {
			// Wrapping lets the method declare no checked exceptions, and the original exception
			// stays available as the cause.
			throw new RuntimeException("getEmployees failed: " + e, e);
		} finally {
			close(conn);
		}
	}

	//----------------------------------------------------------------------
	public List getEmployees_sync(List items) {
		Connection conn = null;
		try {
			conn = getConnection();
			for (Object item : items) {
				// Each item must be a Map, otherwise the ClassCastException leaves through the
				// RuntimeException catch below unchanged.
				Map change = (Map) item;
				String type = (String) change.get("type");
				Map newVersion = (Map) change.get("newVersion");
				Map previousVersion = (Map) change.get("previousVersion");
				PreparedStatement st;
				if ("delete".equals(type)) {
					st = conn.prepareStatement("delete from employee where emp_id = ?");
					// A delete uses only previousVersion's empId. Casting to Number accepts an
					// Integer or a Double, so 2.0 becomes 2.
					st.setInt(1, ((Number) previousVersion.get("empId")).intValue());
				} else {
					// An unknown type throws before anything is prepared for that item, but
					// earlier items in the list have already been executed.
					if ("create".equals(type))
						st = conn.prepareStatement("insert into employee (first_name, last_name, emp_id) values (?, ?, ?)");
					else if ("update".equals(type))
						st = conn.prepareStatement("update employee set first_name = ?, last_name = ? where emp_id = ?");
					else
						throw new IllegalArgumentException("Unknown change type: " + type);
					st.setString(1, (String) newVersion.get("firstName"));
					st.setString(2, (String) newVersion.get("lastName"));
					// Every statement takes emp_id as its third parameter. A create takes it from
					// newVersion and an update from previousVersion, so an update finds its row by
					// the old id and never changes the id.
					st.setInt(3, ((Number) ("create".equals(type) ? newVersion : previousVersion).get("empId")).intValue());
				}
				st.executeUpdate();
				st.close();
			}
			// Returns the same list it was given, with nothing added.
			return items;
		} catch (RuntimeException e) {
			// Rethrown as is, so IllegalArgumentException and ClassCastException keep their type
			// and message. Only checked exceptions get wrapped below.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("getEmployees_sync failed: " + e, e);
		} finally {
			close(conn);
		}
	}

	//----------------------------------------------------------------------
	private static Connection getConnection() throws Exception {
		return ((DataSource) new InitialContext().lookup(DATA_SOURCE)).getConnection();
	}

	/**
	 * Errors from close are swallowed so they cannot replace the method's result or the exception
	 * already being thrown.
	 */
	private static void close(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			// nothing left to do
		}
	}
}
