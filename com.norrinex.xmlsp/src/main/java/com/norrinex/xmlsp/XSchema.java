package com.norrinex.xmlsp;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Column names and XDR data types of a row, taken from JDBC metadata.
 * Columns are numbered from 1 in result set order.
 */
public class XSchema implements ISchema, Serializable {

	/**
	 * Row element name. A null name in the constructor keeps "row".
	 */
	private String tableName = "row";
	private ArrayList columns = new ArrayList();

	public XSchema() {
	}

	/**
	 * @param name name of the row element
	 * @param rm metadata of the result set
	 * @param conn connection the metadata comes from, may be null
	 */
	public XSchema(String name, ResultSetMetaData rm, Connection conn) throws SQLException {
		if (name != null)
			tableName = name;
		int count = rm.getColumnCount();
		for (int i = 1; i <= count; i++) {
			// The label (such as an SQL alias) is preferred. The column name is used when the
			// label is null or empty.
			String columnName = rm.getColumnLabel(i);
			if (columnName == null || columnName.length() == 0)
				columnName = rm.getColumnName(i);
			// columnId is the result set position i.
			columns.add(new XSchemaRow(columnName, xdrType(rm.getColumnType(i)), i));
		}
	}

	/**
	 * Maps a java.sql.Types code to the XDR data type used in dt:dt.
	 */
	static String xdrType(int sqlType) {
		// Types not listed, such as CHAR, VARCHAR and BLOB, become "string". XDataTable reads
		// those with getString and trims them.
		switch (sqlType) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return "int";
			case Types.BIGINT:
				return "long";
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return "double";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "number";
			case Types.BIT:
			case Types.BOOLEAN:
				return "boolean";
			case Types.DATE:
				return "date";
			case Types.TIME:
				return "time";
			case Types.TIMESTAMP:
				return "dateTime";
			default:
				return "string";
		}
	}

	/**
	 * "number" gives "xs:decimal". Every other type just gets the prefix, e.g. "dateTime" gives
	 * "xs:dateTime".
	 */
	private static String xsdType(String xdrType) {
		if (xdrType.equals("number"))
			return "xs:decimal";
		return "xs:" + xdrType;
	}

	/**
	 * Searches by columnId, not list position, because deletion leaves gaps. After deleting column
	 * 2 of 3, column 3 sits at list index 1.
	 */
	private XSchemaRow getColumn(int column) {
		for (Iterator i = columns.iterator(); i.hasNext();) {
			XSchemaRow row = (XSchemaRow) i.next();
			if (row.columnId == column)
				return row;
		}
		return null;
	}

	/**
	 * Case-insensitive, and the first match wins. Returns 0 for an unknown name, which no column
	 * has since ids start at 1.
	 */
	public int getColumnNumber(String columnName) {
		for (Iterator i = columns.iterator(); i.hasNext();) {
			XSchemaRow row = (XSchemaRow) i.next();
			if (row.columnName.equalsIgnoreCase(columnName))
				return row.columnId;
		}
		return 0;
	}

	/**
	 * After deleteColumn this can be smaller than the highest column number.
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * @return the XDR type of the column, null if there is no such column
	 */
	public String getColumnType(int column) {
		XSchemaRow row = getColumn(column);
		return row == null ? null : row.columnType;
	}

	/**
	 * @return the columns, XSchemaRow objects in column order
	 */
	public Iterator getColumns() {
		return columns.iterator();
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Removes the column; the other columns keep their numbers.
	 */
	public void deleteColumn(String columnName) {
		// An unknown name gives 0, which matches no column, so nothing is removed.
		XSchemaRow row = getColumn(getColumnNumber(columnName));
		if (row != null)
			columns.remove(row);
	}

	/**
	 * @return &lt;RESULTSET&gt; with one element per column, naming it and its type
	 */
	public String getResultSetXml() {
		StringBuffer sb = new StringBuffer("<RESULTSET>");
		for (Iterator i = columns.iterator(); i.hasNext();) {
			XSchemaRow row = (XSchemaRow) i.next();
			sb.append("<COLUMN name=\"" + row.columnName + "\" type=\"" + row.columnType + "\"/>");
		}
		sb.append("</RESULTSET>");
		return sb.toString();
	}

	/**
	 * @return the XSD element of the row, each column an optional element
	 */
	public String getSchemaXml() {
		StringBuffer sb = new StringBuffer("<xs:element name=\"" + tableName + "\">"
				+ "<xs:complexType><xs:sequence>");
		for (Iterator i = columns.iterator(); i.hasNext();) {
			XSchemaRow row = (XSchemaRow) i.next();
			sb.append("<xs:element name=\"" + row.columnName + "\" type=\""
					+ xsdType(row.columnType) + "\" minOccurs=\"0\"/>");
		}
		sb.append("</xs:sequence></xs:complexType></xs:element>");
		return sb.toString();
	}
}
