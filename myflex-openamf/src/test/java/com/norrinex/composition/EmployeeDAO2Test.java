/*
 * Tests the EmployeeDAO2 destination through the gateway. Reading returns typed employee objects;
 * a sync applies create, update and delete; and an unknown change type leaves the table as it was.
 * The change and rows helpers are public and static so BatchGatewayTest can reuse them. Before
 * each test the table is reset to two rows.
 */
package com.norrinex.composition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.openamf.AMFBody;
import org.openamf.ASObject;
import org.openamf.WebApp;

public class EmployeeDAO2Test {

	/**
	 * The trailing dot lets a method name be appended to form the call target.
	 */
	static final String DAO = "com.norrinex.composition.EmployeeDAO2.";

	@Before
	public void employees() throws Exception {
		WebApp.url("/");
		try (Connection c = WebApp.db()) {
			c.createStatement().execute("delete from employee");
			c.createStatement().execute("insert into employee values (1, 'Ann', 'Lee'), (2, 'Bob', 'Ray')");
		}
	}

	/** A sync item: type create, update or delete, with the new and previous versions. */
	public static Map<String, Object> change(String type, Object empId, String firstName, String lastName) {
		Map<String, Object> version = new HashMap<String, Object>();
		version.put("empId", empId);
		version.put("firstName", firstName);
		version.put("lastName", lastName);
		Map<String, Object> change = new HashMap<String, Object>();
		change.put("type", type);
		change.put("newVersion", version);
		// The same map serves as both versions, so a create finds the id in newVersion and an
		// update or delete finds it in previousVersion. For example, change("update", 1, "Ann",
		// "Ray") rewrites row 1.
		change.put("previousVersion", version);
		return change;
	}

	/** The table as "id first last" lines. */
	public static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = WebApp.db()) {
			ResultSet rs = c.createStatement().executeQuery("select * from employee order by emp_id");
			// Each row becomes a line such as "1 Ann Lee". Ordering by emp_id makes list
			// comparisons deterministic.
			while (rs.next())
				rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
		return rows;
	}

	@Test
	public void readsAndSyncsEmployees() throws Exception {
		List<?> employees = (List<?>) WebApp.call(DAO + "getEmployees").getValue();
		assertEquals(2, employees.size());
		ASObject ann = (ASObject) employees.get(0);
		assertEquals("com.norrinex.composition.EmployeeDTO", ann.getType());
		// The Integer id comes back as the Double 1.0, the number type decoded from the reply.
		assertEquals(1.0, ann.get("empId"));
		assertEquals("Lee", ann.get("lastName"));
		// Only the three properties arrive, with no extra entry for the class.
		assertEquals(3, ann.size());

		List<?> synced = (List<?>) WebApp.call(DAO + "getEmployees_sync", Arrays.asList(change("create", 3, "Cid", "Moe"),
				change("update", 1, "Ann", "Ray"), change("delete", 2, null, null))).getValue();
		// The sync replies with its three input items.
		assertEquals(3, synced.size());
		// Create 3, update 1 to Ann Ray and delete 2, starting from 1 Ann Lee and 2 Bob Ray, leave
		// exactly these two rows.
		assertEquals(Arrays.asList("1 Ann Ray", "3 Cid Moe"), rows());
	}

	@Test
	public void syncRefusesAnUnknownChangeType() throws Exception {
		AMFBody reply = WebApp.call(DAO + "getEmployees_sync", Arrays.asList(change("merge", 1, "Ann", "Kay")));
		// The failure arrives as an onStatus body of a normal reply, not as an HTTP error.
		assertTrue(reply.getTarget().endsWith("/onStatus"));
		assertTrue(((ASObject) reply.getValue()).get("description").toString().contains("merge"));
		assertEquals(Arrays.asList("1 Ann Lee", "2 Bob Ray"), rows());
	}
}
