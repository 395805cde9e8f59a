/*
 * Builds XDataSet, XDataTable, XDataRow and XDataIndex objects straight from result sets on one
 * connection to the application's H2 database, opened once for the class. The checks cover XML and
 * schema output, row access by 1-based row number with a column name or number, failures while
 * rows are read, full and partial index keys, sorting by one or two columns, and row and column
 * edits.
 */
package com.norrinex.xmlsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XDataSetTest {

	/**
	 * Opened in open and closed in close. The statements and result sets made by query are not
	 * closed separately.
	 */
	static Connection conn;

	@BeforeClass
	public static void open() throws Exception {
		// The server is started so that WebApp.dataSource exists; the table is reset so that the
		// three known rows are present.
		WebApp.start();
		WebApp.resetEmployees();
		conn = WebApp.dataSource.getConnection();
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	static ResultSet query(String sql) throws Exception {
		return conn.createStatement().executeQuery(sql);
	}

	@Test
	public void dataSetFromAResultSetWritesItsRowsAndSchemas() throws Exception {
		XDataSet ds = new XDataSet("EMPLOYEES", query("SELECT ID, NAME, SALARY, HIRED FROM EMPLOYEE ORDER BY ID"));
		assertEquals(3, ds.rowCount());
		// Rows count from 1, so row 2 is Bob. salary in lower case still finds SALARY, and column
		// 4 is HIRED.
		assertEquals("Bob", ds.getString(2, "NAME"));
		assertEquals(5000.5, ds.getDouble(1, "salary"), 0);
		assertEquals(Date.valueOf("2021-07-15"), ds.getDate(2, 4));
		// SALARY keeps the column's two decimals, so 4000 is written as 4000.00. Carol's NULL
		// HIRED is written as an empty element that keeps its type.
		assertEquals("<EMPLOYEES><XDataTable xmlns:dt=\"urn:schemas-microsoft-com:datatypes\">"
				+ "<row row=\"1\"><ID dt:dt=\"int\">1</ID><NAME dt:dt=\"string\">Alice</NAME><SALARY dt:dt=\"number\">5000.50</SALARY><HIRED dt:dt=\"date\">2020-03-01</HIRED></row>"
				+ "<row row=\"2\"><ID dt:dt=\"int\">2</ID><NAME dt:dt=\"string\">Bob</NAME><SALARY dt:dt=\"number\">4000.00</SALARY><HIRED dt:dt=\"date\">2021-07-15</HIRED></row>"
				+ "<row row=\"3\"><ID dt:dt=\"int\">3</ID><NAME dt:dt=\"string\">Carol</NAME><SALARY dt:dt=\"number\">4500.00</SALARY><HIRED dt:dt=\"date\" /></row>"
				+ "</XDataTable></EMPLOYEES>", ds.getXml());
		assertEquals("<DATASET><RESULTSET><COLUMN name=\"ID\" type=\"int\"/><COLUMN name=\"NAME\" type=\"string\"/>"
				+ "<COLUMN name=\"SALARY\" type=\"number\"/><COLUMN name=\"HIRED\" type=\"date\"/></RESULTSET></DATASET>",
				ds.getResultSetSchema());
		String xsd = ds.getXMLSchema();
		assertTrue(xsd, xsd.contains("<xs:element name=\"row\"><xs:complexType><xs:sequence><xs:element name=\"ID\" type=\"xs:int\" minOccurs=\"0\"/>"));
		// a schema a validator accepts
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)));

		XDataRow row = new XDataRow("EMPLOYEE", query("SELECT ID, NAME, HIRED FROM EMPLOYEE WHERE ID = 2"));
		assertEquals("<EMPLOYEE xmlns:dt=\"urn:schemas-microsoft-com:datatypes\"><row><ID dt:dt=\"int\">2</ID>"
				+ "<NAME dt:dt=\"string\">Bob</NAME><HIRED dt:dt=\"date\">2021-07-15</HIRED></row></EMPLOYEE>", row.getXml());
		// A row copied from another row writes the same XML.
		assertEquals(row.getXml(), new XDataRow(row).getXml());
	}

	@Test
	public void aRowThatCannotBeReadFailsTheTable() throws Exception {
		try (Connection lazy = WebApp.dataSource.getConnection(); Statement st = lazy.createStatement()) {
			// With lazy execution, H2 computes each row only when it is fetched.
			st.execute("SET LAZY_QUERY_EXECUTION TRUE");
			// With the rows 1, 2 and 3, ID 2 divides 10 by zero, so the error comes from reading
			// the second row.
			new XDataTable("T", st.executeQuery("SELECT ID, 10 / (ID - 2) FROM EMPLOYEE"));
			fail("the second row divides by zero");
		} catch (SQLException e) {
			// The SQLException leaves the constructor, so no table is built from the first row
			// alone.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Division by zero"));
		}
	}

	@Test
	public void tablesAreIndexedSortedAndEdited() throws Exception {
		XDataIndex byId = new XDataIndex(new String[] {"ID"});
		XDataIndex byDeptName = new XDataIndex(new String[] {"DEPT", "NAME"}, false);
		// The extra row has ID 9, a trailing space in 'Ian ' and the department ITX, which begins
		// with IT but is a different key.
		XDataTable t = new XDataTable("T", query("SELECT ID, NAME, DEPT FROM EMPLOYEE UNION ALL SELECT 9, 'Ian ', 'ITX'"),
				new XDataIndex[] {byId, byDeptName});
		// The trailing space of 'Ian ' is not part of the value read back.
		assertEquals("Ian", t.findRow("ID", new Object[] {9}).getString("NAME"));
		// An ID with no row gives null.
		assertNull(t.findRow("ID", new Object[] {7}));
		assertEquals("Carol", byDeptName.getRow(new Object[] {"HR", "Carol"}).getString("NAME"));

		// a shorter key finds the rows of every full key it begins, and no others
		XDataRowList it = byDeptName.getRowList(new Object[] {"IT"});
		// The partial key IT matches Alice and Bob but not Ian, because ITX is compared as a whole
		// value.
		assertEquals(2, it.size());
		// A TreeSet, so the order of the row list does not matter.
		java.util.Set names = new java.util.TreeSet();
		for (int i = 0; i < it.size(); i++)
			names.add(it.getRow(i).getString("NAME"));
		assertEquals("[Alice, Bob]", names.toString());
		assertEquals(1, byDeptName.getRowList(new Object[] {"IT", "Bob"}).size());
		try {
			t.findRow("NAME", new Object[] {"Bob"});
			fail("no index on NAME");
		} catch (NoSuchIndexException e) {
			// The message is Columns: followed by "ind_" and the column name.
			assertEquals("Columns: ind_NAME", e.getMessage());
		}

		t.sort(new String[] {"DEPT", "NAME"});
		// After sorting by DEPT then NAME the order is Carol (HR), Alice and Bob (IT), then Ian
		// (ITX), so Carol is row 1 and Ian is row 4.
		assertEquals("Carol", t.getString(1, "NAME"));
		assertEquals("Ian", t.getString(4, "NAME"));
		XDataTable hired = new XDataTable("H", query("SELECT NAME, HIRED FROM EMPLOYEE"));
		hired.sort(new String[] {"HIRED"});
		// Carol's NULL HIRED sorts first, then Alice (2020) and Bob (2021), so Bob is row 3.
		assertEquals("Carol", hired.getString(1, "NAME"));
		assertEquals("Bob", hired.getString(3, "NAME"));

		// The new row is appended as row 5; column 2 is NAME, and the table's setItem reaches the
		// same row by its number.
		XDataRow added = t.insertRow();
		added.setItem("ID", 10);
		added.setItem(2, "Judy");
		t.setItem(5, "DEPT", "HR");
		assertEquals(5, t.rowCount());
		assertTrue(t.getXml(), t.getXml().endsWith("<row row=\"5\"><ID dt:dt=\"int\">10</ID><NAME dt:dt=\"string\">Judy</NAME><DEPT dt:dt=\"string\">HR</DEPT></row></T>"));
		// Deleting the column removes it from the XML and from row objects already held, such as
		// added.
		t.deleteColumn("DEPT");
		assertTrue(t.getXml(), t.getXml().endsWith("<row row=\"5\"><ID dt:dt=\"int\">10</ID><NAME dt:dt=\"string\">Judy</NAME></row></T>"));
		try {
			added.getItem("DEPT");
			fail("column deleted");
		} catch (IllegalArgumentException e) {
			// Reading a deleted column throws IllegalArgumentException naming the column.
			assertEquals("Illegal column name: DEPT", e.getMessage());
		}
	}
}
