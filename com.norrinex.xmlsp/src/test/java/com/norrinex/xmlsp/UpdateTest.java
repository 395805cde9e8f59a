/*
 * Builds change packets and applies them to the EMPLOYEE table. Each packet names the data source
 * jdbc/test and holds UPDATE_UNITs; each unit pairs a header (metadata URL, method, control id,
 * database encoding) with rows flagged Deleted, Modified or NewModified. Packets go over HTTP to
 * /ws?action=mtupdate, or straight to UpdateEngine under the application's class loader. Every
 * test starts from the three rows that reset restores, then checks both the SQL listed in the
 * reply and the table read back through WebApp.value. This includes rollback of the whole packet
 * when a row fails or a helper refuses to commit.
 */
package com.norrinex.xmlsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Change packets applied through WebServiceServlet (action=mtupdate, MTUpdateManager)
 * and through UpdateEngine.
 */
public class UpdateTest {

	/**
	 * Grid unit: the empty method and empty dbencoding elements leave only the employee metadata
	 * to drive the statements.
	 */
	static final String GRID = "<metadataUrl>/app/meta/employee.xml</metadataUrl><method></method><controlid>grid</controlid><dbencoding></dbencoding>";
	static final String SERVICE = "<metadataUrl>/app/meta/service.xml</metadataUrl><method>getEmployees</method><controlid>service</controlid><dbencoding></dbencoding>";
	/**
	 * Same metadata and control id as SERVICE, with another method and UTF-8 as the database
	 * encoding.
	 */
	static final String SERVICE_UTF8 = "<metadataUrl>/app/meta/service.xml</metadataUrl><method>getEncodedEmployees</method><controlid>service</controlid><dbencoding>UTF-8</dbencoding>";

	/**
	 * Deletes Carol (3), renames Alice, and inserts Dora. In Dora's row, R&amp;D arrives as R&D
	 * and the HIRED column with isnull='true' becomes a literal null in the INSERT.
	 */
	static final String DELETE_UPDATE_INSERT =
		"<row id='r1' updateFlag='Deleted'><col name='id' oldValue='3'>3</col></row>"
		+ "<row id='r2' updateFlag='Modified'><col name='id' oldValue='1'>1</col><col name='name' oldValue='Alice'>Alice O'Hara</col></row>"
		+ "<row id='r3' updateFlag='NewModified'><col name='id' oldValue=''>4</col><col name='name' oldValue=''>Dora</col>"
		+ "<col name='dept' oldValue=''>R&amp;D</col><col name='hired' oldValue='' isnull='true'/></row>";

	// the second row takes a key that exists
	static final String UPDATE_THEN_FAILING_INSERT =
		"<row id='r1' updateFlag='Modified'><col name='id' oldValue='2'>2</col><col name='name' oldValue='Bob'>Robert</col></row>"
		+ "<row id='r2' updateFlag='NewModified'><col name='id' oldValue=''>1</col><col name='name' oldValue=''>Eve</col></row>";

	/**
	 * Arguments alternate between a unit header and its rows; with an odd count, units[i + 1]
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static String packet(String... units) {
		StringBuilder sb = new StringBuilder("<request><currentsqlid>jdbc/test</currentsqlid>");
		for (int i = 0; i < units.length; i += 2)
			sb.append("<UPDATE_UNIT>" + units[i] + "<deltaDetails>" + units[i + 1] + "</deltaDetails></UPDATE_UNIT>");
		return sb.append("</request>").toString();
	}

	static String withHelper(Class<?> helper, String packet) {
		// Puts the helper's binary class name, for example UpdateTest$RefusingHelper, as the first
		// child of request.
		return packet.replace("<request>", "<request><updateHelper>" + helper.getName() + "</updateHelper>");
	}

	/** An update helper that refuses to commit. */
	public static class RefusingHelper extends UpdateHelper {
		/**
		 * Returning false is expected to roll everything back while the reply still says DONE.
		 */
		public boolean onCommit() {
			return false;
		}
	}

	/** Not an update helper. */
	public static class NotAHelper {
		/**
		 * Counts constructions; the test expects 0, so the class has to be rejected before any
		 * instance is made.
		 */
		static int made;

		public NotAHelper() {
			made++;
		}
	}

	static String mtupdate(String packet) throws Exception {
		// Headers are name, value pairs, so charset goes as a header of its own; WebApp.call sends
		// the body as UTF-8.
		return WebApp.call("/ws?action=mtupdate", packet, "Content-Type", "text/xml", "charset", "utf-8").body();
	}

	static String engineUpdate(final String packet) throws Exception {
		// The context class loader is switched to the application's so java:comp/env resolves. The
		// base URL has no /app, because the metadata URLs in the packet carry it.
		return WebApp.inApp(() -> new UpdateEngine().jdbcManagedUpdate(new InputSource(new StringReader(packet)),
				"http://127.0.0.1:" + WebApp.port));
	}

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Before
	public void reset() throws Exception {
		// Each test starts from Alice, Bob and Carol, because earlier tests change the table.
		WebApp.resetEmployees();
	}

	static void assertAppliedDeleteUpdateInsert() throws Exception {
		// 3 rows, because Carol is deleted and Dora is added.
		assertEquals(3L, WebApp.value("SELECT COUNT(*) FROM EMPLOYEE"));
		assertNull(WebApp.value("SELECT NAME FROM EMPLOYEE WHERE ID = 3"));
		assertEquals("Alice O'Hara", WebApp.value("SELECT NAME FROM EMPLOYEE WHERE ID = 1"));
		assertEquals("R&D", WebApp.value("SELECT DEPT FROM EMPLOYEE WHERE ID = 4 AND NAME = 'Dora' AND HIRED IS NULL"));
	}

	/**
	 * Bob still named Bob shows that the rename in UPDATE_THEN_FAILING_INSERT was rolled back.
	 */
	static void assertUnchanged() throws Exception {
		assertEquals("Bob", WebApp.value("SELECT NAME FROM EMPLOYEE WHERE ID = 2"));
		assertEquals("Alice", WebApp.value("SELECT NAME FROM EMPLOYEE WHERE ID = 1"));
	}

	@Test
	public void mtupdateAppliesDeleteUpdateInsert() throws Exception {
		// a row with nothing changed has no statement, the rows after it still do
		String reply = mtupdate(packet(GRID, "<row id='r0' updateFlag='Modified'><col name='id'>2</col></row>" + DELETE_UPDATE_INSERT));
		// Statements follow row order. Only columns that carry an oldValue (ID and NAME for r2)
		// are set, and the isnull HIRED column is written as a literal null rather than a
		// parameter.
		assertEquals("<RESPONSE status=\"DONE\">"
				+ "<sql><statement><![CDATA[DELETE FROM EMPLOYEE WHERE ID=?]]></statement><id>r1</id><rowcount>1</rowcount></sql>"
				+ "<sql><statement><![CDATA[UPDATE EMPLOYEE SET ID=? , NAME=? WHERE ID=?]]></statement><id>r2</id><rowcount>1</rowcount></sql>"
				+ "<sql><statement><![CDATA[INSERT into EMPLOYEE ( ID , NAME , DEPT , HIRED ) VALUES ( ? , ? , ? , null )]]></statement><id>r3</id><rowcount>1</rowcount></sql>"
				+ "</RESPONSE>", reply);
		assertAppliedDeleteUpdateInsert();
	}

	@Test
	public void mtupdateRollsBackTheWholePacketOnAFailingRow() throws Exception {
		// r1 renames Bob, then r2 inserts ID 1, which already belongs to Alice.
		String reply = mtupdate(packet(GRID, UPDATE_THEN_FAILING_INSERT));
		assertTrue(reply, reply.startsWith("<RESPONSE status=\"ERROR\"><exception><![CDATA["));
		// The ERROR reply names the control and the statement that failed.
		assertTrue(reply, reply.contains("<controlid>grid</controlid><sql><statement><![CDATA[INSERT into EMPLOYEE ( ID , NAME ) VALUES ( ? , ? )]]>"));
		assertUnchanged();
	}

	@Test
	public void mtupdateMakesOnlyUpdateHelpersAndRollsBackWhenOneRefusesToCommit() throws Exception {
		// The reply is DONE, but Alice is not renamed, so the refusal undid the whole packet.
		String reply = mtupdate(withHelper(RefusingHelper.class, packet(GRID, DELETE_UPDATE_INSERT)));
		assertTrue(reply, reply.startsWith("<RESPONSE status=\"DONE\">"));
		assertUnchanged();
		assertEquals(3L, WebApp.value("SELECT COUNT(*) FROM EMPLOYEE"));

		reply = mtupdate(withHelper(NotAHelper.class, packet(GRID, DELETE_UPDATE_INSERT)));
		// A class that is not an UpdateHelper fails the packet, and NotAHelper.made staying 0
		// shows it was never instantiated.
		assertTrue(reply, reply.startsWith("<RESPONSE status=\"ERROR\">"));
		assertEquals(0, NotAHelper.made);
		assertUnchanged();
	}

	@Test
	public void webServiceUnitsUseTheResultSetAndUpdateMetadataOfTheMethod() throws Exception {
		// Service rows name their columns as elements. In s1 only NAME and HIRED carry oldValue,
		// so they are set, and the date-time value is stored as the date 2020-04-02. In s2 the
		// empty HIRED becomes NULL. The UTF8 unit writes Zoë by update (e1) and by insert (e2).
		String reply = mtupdate(packet(SERVICE,
				"<row id='s1' updateFlag='Modified'><ID>1</ID><NAME oldValue='Alice'>Alicia</NAME><HIRED oldValue='2020-03-01'>2020-04-02T00:00:00</HIRED></row>"
				+ "<row id='s2' updateFlag='NewModified'><ID>5</ID><NAME>Frank</NAME><HIRED></HIRED></row>"
				+ "<row id='s3' updateFlag='Deleted'><ID oldValue='2'>2</ID><NAME>Bob</NAME></row>",
				SERVICE_UTF8,
				"<row id='e1' updateFlag='Modified'><ID>3</ID><NAME oldValue='Carol'>Zo\u00eb</NAME></row>"
				+ "<row id='e2' updateFlag='NewModified'><ID>6</ID><NAME>Zo\u00eb</NAME></row>"));
		assertTrue(reply, reply.startsWith("<RESPONSE status=\"DONE\">"));
		// only columns with an old value are set; keys come from the method's update metadata
		assertTrue(reply, reply.contains("UPDATE EMPLOYEE SET NAME=? , HIRED=? WHERE ID=?]]>"));
		// an empty value of a web service row is NULL
		assertTrue(reply, reply.contains("INSERT into EMPLOYEE ( ID , NAME , HIRED ) VALUES ( ? , ? , null )]]>"));
		assertTrue(reply, reply.contains("DELETE FROM EMPLOYEE WHERE ID=?]]>"));
		// a column with a database encoding is inserted as it is updated
		assertEquals(new String("Zo\u00eb".getBytes("UTF-8"), "ISO-8859-1"), WebApp.value("SELECT NAME FROM EMPLOYEE WHERE ID = 3"));
		// The inserted row holds the same converted text as the updated one.
		assertEquals(WebApp.value("SELECT NAME FROM EMPLOYEE WHERE ID = 3"), WebApp.value("SELECT NAME FROM EMPLOYEE WHERE ID = 6"));
		assertEquals(java.sql.Date.valueOf("2020-04-02"), WebApp.value("SELECT HIRED FROM EMPLOYEE WHERE NAME = 'Alicia'"));
		assertEquals("5", "" + WebApp.value("SELECT ID FROM EMPLOYEE WHERE NAME = 'Frank' AND HIRED IS NULL"));
		assertNull(WebApp.value("SELECT ID FROM EMPLOYEE WHERE ID = 2"));
	}

	@Test
	public void updateEngineAppliesAPacketAndRollsBackOnAFailingRow() throws Exception {
		// The engine returns the sql elements without the RESPONSE wrapper around them.
		String sql = engineUpdate(packet(GRID, DELETE_UPDATE_INSERT));
		assertTrue(sql, sql.startsWith("<sql><statement><![CDATA[DELETE FROM EMPLOYEE WHERE ID=?]]></statement><id>r1</id><rowcount>1</rowcount></sql>"));
		assertAppliedDeleteUpdateInsert();

		// Reset again, because the first packet was applied.
		WebApp.resetEmployees();
		try {
			engineUpdate(packet(GRID, UPDATE_THEN_FAILING_INSERT));
			fail("duplicate key accepted");
		} catch (UpdateEngineException e) {
			// The failure is raised as UpdateEngineException, with the failing statement in its
			// message.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed executing INSERT into EMPLOYEE ( ID , NAME ) VALUES ( ? , ? )"));
		}
		assertUnchanged();
	}
}
