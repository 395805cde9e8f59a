/*
 * Tests BatchGateway.execute through the running web application. Each member names a destination,
 * a method and positional parameters, and the test then reads the employee table directly. Before
 * each test the table is reset to the single row 1 Ann Lee. One test expects every member's effect
 * and its result in member order. The other expects a status reply and an untouched table when a
 * later member fails.
 */
package com.lorrarix.remoting.openamf;

import static com.norrinex.composition.EmployeeDAO2Test.change;
import static com.norrinex.composition.EmployeeDAO2Test.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.openamf.AMFBody;
import org.openamf.ASObject;
import org.openamf.WebApp;

public class BatchGatewayTest {

	@Before
	public void employees() throws Exception {
		// Starts the shared server and creates the table on first use. Later calls only return the
		// address.
		WebApp.url("/");
		try (Connection c = WebApp.db()) {
			c.createStatement().execute("delete from employee");
			c.createStatement().execute("insert into employee values (1, 'Ann', 'Lee')");
		}
	}

	static ASObject member(String destination, String method, Object... parameters) {
		ASObject member = new ASObject();
		member.put("destinationName", destination);
		member.put("methodName", method);
		member.put("parameters", Arrays.asList(parameters));
		return member;
	}

	static AMFBody execute(Object... members) throws Exception {
		// The whole member list is the single argument of execute.
		return WebApp.call("com.lorrarix.remoting.openamf.BatchGateway.execute", Arrays.asList(members));
	}

	@Test
	public void runsTheBatchThroughTheGatewayInOneTransaction() throws Exception {
		AMFBody reply = execute(member("com.norrinex.composition.EmployeeDAO2", "getEmployees_sync", Arrays.asList(change("create", 2, "Bob", "Ray"))),
				member("org.openamf.TestService", "describe", 7));
		// Both the create of 2 Bob Ray by the first member and the second member's reply landed.
		assertEquals(Arrays.asList("1 Ann Lee", "2 Bob Ray"), rows());
		List<?> results = (List<?>) reply.getValue();
		// The second member's reply is at index 1. The 7 is sent as an AMF number, and the call
		// lands on describe(long).
		assertEquals("long 7", results.get(1));
	}

	@Test
	public void aFailingMemberRollsTheBatchBack() throws Exception {
		String dao = "com.norrinex.composition.EmployeeDAO2";
		// The third member creates id 1, which already exists, so its insert breaks the primary
		// key. The test then expects the earlier insert of 2 and the update to Ann Kay to be
		// undone.
		AMFBody reply = execute(member(dao, "getEmployees_sync", Arrays.asList(change("create", 2, "Bob", "Ray"))),
				member(dao, "getEmployees_sync", Arrays.asList(change("update", 1, "Ann", "Kay"))),
				member(dao, "getEmployees_sync", Arrays.asList(change("create", 1, "Cid", "Moe"))));
		assertTrue(reply.getTarget().endsWith("/onStatus"));
		assertEquals(Arrays.asList("1 Ann Lee"), rows());
	}
}
