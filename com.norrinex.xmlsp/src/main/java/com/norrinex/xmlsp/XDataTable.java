/*
 * Keeps a table's schema and an ordered list of rows and serializes them as XML through an XmlPull
 * serializer. Rows are filled from a JDBC result set, or the table is left empty when built from a
 * prepared statement's metadata or an XSchema. All row-number methods here take 1-based numbers
 * and subtract one before reading the row list. Indexes passed at construction are initialized
 * against the schema and fed each row as it is read, and findRow looks rows up through them by a
 * column-name key. Typed getters delegate to the XDataRow for the requested row.
 */
package com.norrinex.xmlsp;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xmlpull.mxp1_serializer.MXSerializer;
import org.xmlpull.v1.XmlSerializer;

public class XDataTable
        implements Serializable {

    private static final Logger logger = Logger.getLogger(
            "com.norrinex.xmlsp.XDataTable");

    public XDataTable(String name, com.norrinex.xmlsp.XDataTable t) {
        // Shares t's schema and row list by reference, so changes through either table show in
        // both. name is ignored, the table name stays at its default, and t's indexes are not
        // carried over.
        this.schema = t.schema;
        this.data = t.data;
    }

    public XDataTable() {
    }

    public XDataTable(XSchema s) {
        this.schema = s;
        setTableName(s.getTableName());
    }

    public XDataRow insertRow() {
        // The new row uses this table's row element name and schema and is appended last, so its
        // number is the new rowCount().
        XDataRow row = new XDataRow(this.rowName, schema);
        data.add(row);
        return row;
    }

    public void deleteColumn(String name) {
        schema.deleteColumn(name);
    }

    public XDataTable(String name, java.sql.ResultSet rs) throws
            java.sql.SQLException {
        // No indexes are built, so findRow on such a table throws NoSuchIndexException.
        this(name, rs, new XDataIndex[] {});
    }

    public XDataTable(String name, java.sql.ResultSet rs,
                      com.norrinex.xmlsp.XSchemaCollection schemas) throws
            java.sql.SQLException {
        this(name, rs, new XDataIndex[] {}, schemas);
    }

    /**
     * Maps an index name to its index; entries are added only by the constructor that takes an
     * index array.
     */
    private HashMap _indexes = new HashMap();

    public XDataIndex getDataIndex(String[] columns) {
        // The columns are turned into a name key by XDataIndex.indexName; the result is null when
        // no index was stored under that key.
        String indexName = XDataIndex.indexName(columns);
        return (XDataIndex) _indexes.get(indexName);
    }

    public XDataIndex getNamedDataIndex(String indexName) {
        return (XDataIndex) _indexes.get(indexName);
    }

    public XDataIndex getDataIndex(String column) {
        return getDataIndex(new String[] {column});
    }

    public XDataRow findRow(String[] columns, Object[] objs) {
        XDataIndex idx = getDataIndex(columns);
        // Throws NoSuchIndexException instead of scanning rows when no index covers these columns;
        // objs are the key values handed to the index.
        if (idx == null)
            throw new NoSuchIndexException("Columns: " +
                                           XDataIndex.indexName(columns));
        return idx.getRow(objs);
    }

    public XDataRow findRow(String column, Object[] objs) {
        return findRow(new String[] {column}, objs);
    }

    public XDataTable(String name, java.sql.ResultSet rs,
                      XDataIndex[] indexes) throws
            java.sql.SQLException {
        this(name, rs, indexes, null);
    }

    public XDataTable(String name, java.sql.ResultSet rs,
                      XDataIndex[] indexes, XSchemaCollection schemas) throws
            java.sql.SQLException {
        setTableName(name);
        // Without a schema collection, the columns come from the result set's metadata; with one,
        // the schema found under name is used, and its column count drives the read loop below.
        if (schemas == null) {
            schema = new XSchema(rowName, rs.getMetaData(), null);
        }
        else
            schema = schemas.find(name);
        // Each index is prepared against the schema before any row is read, so putRow below can
        // index every row as it is appended.
        for (int i = 0; i < indexes.length; i++) {
            indexes[i].initialize(schema);
            _indexes.put(indexes[i].getName(), indexes[i]);
        }
        try {
            while (rs.next()) {
                com.norrinex.xmlsp.XDataRow row = new com.norrinex.xmlsp.XDataRow(rowName,
                        schema);
                int _colCount = schema.getColumnCount();
                // JDBC columns are 1-based, so the loop runs from 1 through the schema's column
                // count, e.g. 1, 2, 3 for three columns.
                for (int _j = 1; _j <= _colCount; _j++) {
                    // When this type check matches, the value is read with getString and trimmed,
                    // with a null staying null; otherwise the driver's object is stored as
                    // returned.
                    if (schema.getColumnType(_j) == "string") {
                        String string = rs.getString(_j);
                        if (string != null)
                            string = string.trim();
                        row.setItem(_j, string);
                    }
                    else {
                        row.setItem(_j, rs.getObject(_j));
                    }
                }
                data.add(row);
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i].putRow(row);
                }
            }
        }
        catch (Exception e1) {
            throw e1;
        }
    }

    public XDataTable(String name, java.sql.PreparedStatement st) throws
            java.sql.SQLException {
        if (name != null)
            setTableName(name);
        // Reads only column metadata and uses the statement's connection to build the schema; the
        // table starts with no rows, and a null name keeps the default.
        java.sql.Connection conn = st.getConnection();
        java.sql.ResultSetMetaData rm = st.getMetaData();
        schema = new XSchema(rowName, rm, conn);
    }

    public XDataTable(java.sql.PreparedStatement st) throws java.sql.SQLException {
        this(null, st);
    }


    /**
     * Sorts the rows by the given columns.
     */
    public void sort(String[] columnNames) {
        // The comparator lives in a transient field, so it is not serialized with the table. The
        // list is sorted in place, which changes the row each number addresses.
        _comparator = new XDataRowComparator(columnNames);
        java.util.Collections.sort(data, _comparator);
    }


    static public String format(com.norrinex.xmlsp.XDataTable x) {
        if (x == null)
            return "<XDataTable/>";
        return x.getXML();
    }

    public XDataRow getRow(int i) {
        // Row numbers are 1-based: getRow(1) reads list index 0.
        return data.getRow(i - 1);
    }

    public String getXML() {
        return getXml();
    }

    public int rowCount() {
        return data.size();
    }

    public String getXml() {
        // Binds the dt prefix to XDataRow's namespace before any row is written so rows can use
        // it, and endDocument flushes the output. An IOException yields an empty element named
        // after the table.
        MXSerializer serializer = new MXSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        try {
            serializer.setPrefix("dt", XDataRow.NS_DT);
            appendXml(serializer);
            serializer.endDocument();
            return writer.toString();
        } catch (IOException e) {
            logger.error("Unexpected IOException", e);
            return "<" + tableName + " />";
        }
    }

    public void appendXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, tableName);

        // Each row is written with its 1-based position, matching the numbering getRow uses,
        // between tags named after the table.
        for (int i = 0; i < data.size(); i++) {
            XDataRow row = (XDataRow) data.get(i);
            row.appendRowXml(i + 1, serializer);
        }

        serializer.endTag(null, tableName);
    }

    String getResultSetSchemaInternal() {
        return schema.getResultSetXml();
    }

    public String getResultSetSchema() {
        StringBuffer sb = new StringBuffer("<" + "DATASET" + ">");
        sb.append(getResultSetSchemaInternal());
        sb.append("</" + "DATASET" + ">");
        return sb.toString();
    }

    public String getXmlSchema() {
        // Wraps the schema's element definitions in an xs:element named after the table, which
        // forms one entry of the data set's choice.
        StringBuffer sb = new StringBuffer("<xs:element name=\"" + tableName +
                                           "\" " +
                                           ">" +
                                           "<xs:complexType>" +
                                           "<xs:choice maxOccurs=\"unbounded\">" +
                                           "");
        sb.append(schema.getSchemaXml());
        sb.append("</xs:choice>" +
                  "</xs:complexType>" +
                  "</xs:element>");
        return sb.toString();
    }

    public Object getItem(int r, String c) {
        // r = 3 reads list index 2; when data.getRow gives null, the result is null instead of an
        // exception.
        XDataRow row = data.getRow(r - 1);
        if (row != null)
            return row.getItem(c);
        return null;
    }

    public Object getItem(int r, int c) {
        XDataRow row = data.getRow(r - 1);
        if (row != null)
            return row.getItem(c);
        return null;
    }

    public String getString(int row, String column) {
        // Unlike getItem, these typed getters do not check for a missing row before delegating.
        return getRow(row).getString(column);
    }

    public String getString(int row, int column) {
        return getRow(row).getString(column);
    }

    public long getLong(int row, String column) {
        return getRow(row).getLong(column);
    }

    public long getLong(int row, int column) {
        return getRow(row).getLong(column);
    }

    public int getInt(int row, String column) {
        return getRow(row).getInt(column);
    }

    public int getInt(int row, int column) {
        return getRow(row).getInt(column);
    }

    public double getDouble(int row, String column) {
        return getRow(row).getDouble(column);
    }

    public double getDouble(int row, int column) {
        return getRow(row).getDouble(column);
    }

    public java.sql.Date getDate(int row, String column) {
        return getRow(row).getDate(column);
    }

    public java.sql.Date getDate(int row, int column) {
        return getRow(row).getDate(column);
    }

    public java.sql.Time getTime(int row, String column) {
        return getRow(row).getTime(column);
    }

    public java.sql.Time getTime(int row, int column) {
        return getRow(row).getTime(column);
    }

    public java.sql.Timestamp getTimestamp(int row, String column) {
        return getRow(row).getTimestamp(column);
    }

    public java.sql.Timestamp getTimestamp(int row, int column) {
        return getRow(row).getTimestamp(column);
    }

    public void setItem(int r, String c, Object val) {
        XDataRow row = data.getRow(r - 1);
        // Writes nothing when data.getRow gives no row for r.
        if (row != null)
            row.setItem(c, val);
    }

    public void setItem(int r, int c, Object val) {
        XDataRow row = data.getRow(r - 1);
        if (row != null)
            row.setItem(c, val);
    }

    public String toString() {
        return getXML();
    }

    public com.norrinex.xmlsp.XDataRowList getRowList() {
        return data;
    }

    /**
     * Public and shared by reference with tables built by the copying constructor.
     */
    public XSchema schema = null;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String newName) {
        tableName = newName;
    }

    private String tableName = "XDataTable";
    /**
     * Element name for every row this table creates.
     */
    private String rowName = "row";
    private com.norrinex.xmlsp.XDataRowList data = new XDataRowList();
    private transient XDataRowComparator _comparator = null;
}
