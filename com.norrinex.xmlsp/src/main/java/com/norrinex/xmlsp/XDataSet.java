/*
 * Holds an ordered list of tables and loose rows and renders them as XML, as an XML Schema
 * fragment or as a result-set description. It also exposes cell getters and setters addressed by
 * 1-based row and by column name or index. Constructors fill the list through XDataTableCollection
 * from a JDBC result set, a prepared statement's metadata or a schema, and can rename the root
 * element. The lookups getRow, getItem, rowCount and insertRow stop at the first element of the
 * list: a table answers by delegation and a row answers for itself. setItem instead walks every
 * element and writes to each one.
 */
package com.norrinex.xmlsp;

import java.util.ListIterator;

import org.apache.log4j.Logger;

public class XDataSet {

    static Logger logger = Logger.getLogger(XDataSet.class);

    // ----------------------------------------------------------------------------------------
    // constructors
    // ----------------------------------------------------------------------------------------

    public XDataSet() {
    }

    /**
     * A null name keeps the default root element name, XDataSet.
     */
    public XDataSet(String name) {
        if (name != null)
            setDataSetName(name);
    }

    public XDataSet(String name, java.sql.ResultSet rs) throws Exception {
        if (name != null)
            setDataSetName(name);
        // The table is named by _tableName (XDataTable), not by name; name only renames the data
        // set's root element.
        _tables.add(_tableName, rs);
    }
    public XDataSet(String name, java.sql.ResultSet rs, XSchemaCollection schemas) throws Exception {
        if (name != null)
            setDataSetName(name);
        // With schemas given, the table's schema is looked up in it under _tableName rather than
        // built from the result set metadata.
        _tables.add(_tableName, rs, schemas);
    }
    public XDataSet(java.sql.ResultSet rs) throws Exception {
        this(null, rs);
    }

    public XDataSet(String name, java.sql.PreparedStatement st) throws Exception {
        if (name != null)
            setDataSetName(name);
        // Only the statement's column metadata is read here; no rows are fetched, so the table
        // starts empty.
        _tables.add(_tableName, st);
    }

    public XDataSet(java.sql.PreparedStatement st) throws Exception {
        this(null, st);
    }

    public XDataSet(XSchema s) throws Exception {
        // The new table takes its name and columns from s, while the data set name stays XDataSet.
        _tables.add(s);
    }
    // ----------------------------------------------------------------------------------------


    public String loadXML() {
        return "<xml/>";
    }

    public String toString() {
        // An exception from getXml is logged and replaced by a fixed marker string, so it does not
        // escape toString.
        try {
            return getXml();
        }
        catch (Exception e) {
            logger.error("toString@XDataSet failure", e);
            return "XDataSet - see log";
        }
    }

    static public String format(XDataSet x) throws Exception {
        // A null data set renders as an empty XDataSet element instead of throwing.
        if (x == null)
            return "<XDataSet/>";
        return x.getXml();
    }

    public void add(String name, com.norrinex.xmlsp.XDataSet x)
            throws Exception {
        // Appends each of x's elements to this list by reference, so the tables are shared with x;
        // name is not used. Every element of x must be an XDataTable, since each is cast to one.
        java.util.ListIterator i = x.getTables().listIterator();
        while (i.hasNext())
            _tables.add((com.norrinex.xmlsp.XDataTable) i.next());
    }

    public void add(com.norrinex.xmlsp.XDataTable x) throws Exception {
        _tables.add(x);
    }

    public void add(com.norrinex.xmlsp.XDataRow x) throws Exception {
        _tables.add(x);
    }

    void acceptChanges() {
        // Only resets the dirty flag; tables and rows are left as they are.
        isDirty = false;
    }

    void clear() throws Exception {
        throw new Exception("XDataSet.clear is not implemented");
    }

    public XDataTableCollection getTables() {
        return _tables;
    }

    public String getDataSetName() {
        return _name;
    }

    public void setDataSetName(String newName) {
        _name = newName;
    }

    public String getXML() throws Exception {
        return getXml();
    }

    /**
     * Concatenates each element's XML inside <name>...</name> and skips elements that are neither
     * tables nor rows. An empty list yields only the two tags, e.g. <XDataSet></XDataSet>.
     */
    public String getXml() throws Exception {
        StringBuffer sb = new StringBuffer("<" + _name + ">");
        java.util.ListIterator i = _tables.listIterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof XDataTable)
                sb.append(((XDataTable) o).getXml());
            else
            if (o instanceof XDataRow)
                sb.append(((XDataRow) o).getXml());
        }
        sb.append("</" + _name + ">");
        return sb.toString();
    }

    /**
     * Builds the xs:element describing the data set as an unbounded choice over its tables'
     * elements. Every list element must be an XDataTable here, because each is cast to one.
     */
    public String getXmlSchema() {
        StringBuffer sb = new StringBuffer("<xs:element name=\"" + _name +
                                           "\" " +
                                           "msdata:IsDataSet=\"true\"" +
                                           ">" +
                                           "<xs:complexType>" +
                                           "<xs:choice maxOccurs=\"unbounded\">" +
                                           "");
        java.util.ListIterator i = _tables.listIterator();
        while (i.hasNext())
            sb.append(((com.norrinex.xmlsp.XDataTable) i.next()).getXmlSchema());
        sb.append("</xs:choice>" +
                  "</xs:complexType>" +
                  "</xs:element>");
        return sb.toString();
    }

    /**
     * Wraps getXmlSchema in a fixed xs:schema root that declares the xs and msdata prefixes the
     * element fragment uses.
     */
    public String getXMLSchema() {
        StringBuffer sb = new
                        StringBuffer("<xs:schema id=\"Dataset3\" targetNamespace=\"http://tempuri.org/Dataset1.xsd\" xmlns:mstns=\"http://tempuri.org/Dataset1.xsd\" xmlns=\"http://tempuri.org/Dataset1.xsd\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" attributeFormDefault=\"qualified\" elementFormDefault=\"qualified\">");
        sb.append(getXmlSchema());
        sb.append("</xs:schema>");
        return sb.toString();
    }

    /**
     * Wraps each table's result-set schema XML in a DATASET element; as in getXmlSchema, each
     * element is cast to XDataTable.
     */
    public String getResultSetSchema() {
        StringBuffer sb = new StringBuffer("<" + "DATASET" + ">");
        java.util.ListIterator i = _tables.listIterator();
        while (i.hasNext())
            sb.append(((XDataTable) i.next()).getResultSetSchemaInternal());
        sb.append("</" + "DATASET" + ">");
        return sb.toString();
    }

    public String getResultSet() {
        // Returns the result-set schema description, not row data.
        return getResultSetSchema();
    }

    private boolean isDirty = false;
    /**
     * Holds both XDataTable and XDataRow objects; insertion order decides which element the
     * first-element lookups below use.
     */
    private XDataTableCollection _tables = new XDataTableCollection();
    private String _name = "XDataSet";
    /**
     * Passed as the table name to the constructors and as rootNode to the convenience overloads
     * below.
     */
    private String _tableName = "XDataTable";

    /**
     * tableName is not consulted. If the first element is a table, a new row is appended to it and
     * returned; if it is a row, that existing row is returned; an empty list gives null.
     */
    public com.norrinex.xmlsp.XDataRow insertRow(String tableName) {
        java.util.ListIterator i = _tables.listIterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof com.norrinex.xmlsp.XDataTable)
                return ((com.norrinex.xmlsp.XDataTable) o).insertRow();
            else
            if (o instanceof com.norrinex.xmlsp.XDataRow)
                return (com.norrinex.xmlsp.XDataRow) o;
        }
        return null;
    }

    /**
     * Stores the caller's service URL and method name, which otherwise stay "undefined".
     */
    public void setCaller(String serviceURL, String methodName) {
        this._serviceURL = serviceURL;
        this._methodName = methodName;
    }

    /**
     * Unlike getString(int, int), which asks the row for a string, this casts the raw item, so the
     * stored value must be a String or null.
     */
    public String getString(int row, String column) {
        return (String) getItem(row, column);
    }

    public String getString(int row, int column) {
        return getRow(row).getString(column);
    }

    /**
     * These typed getters go through getRow, which returns null on an empty list, so they then
     * fail with a NullPointerException.
     */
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

    public Object getObject(int row, String column) {
        return getItem(row, column);
    }

    public Object getObject(int row, int column) {
        return getItem(row, column);
    }

    public Object getItem(int row, String column) {
        return getItem(_tableName, row, column);
    }

    public Object getItem(int row, int column) {
        return getItem(_tableName, row, column);
    }

    /**
     * Only the first element is examined, and rootNode plays no part. A table returns its 1-based
     * row (row 1 is index 0), a loose row is returned whatever row is asked for, and an empty list
     * gives null.
     */
    public XDataRow getRow(String rootNode, int row) {
        ListIterator i = _tables.listIterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof com.norrinex.xmlsp.XDataTable)
                return ((XDataTable) o).getRow(row);
            else
            if (o instanceof com.norrinex.xmlsp.XDataRow)
                return (XDataRow) o;
        }
        return null;
    }

    public XDataRow getRow(int row) {
        return getRow(_tableName, row);
    }

    /**
     * Same first-element rule as getRow: for a loose row the row number is ignored and only column
     * selects the value.
     */
    public Object getItem(String rootNode, int row, int column) {
        ListIterator i = _tables.listIterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof com.norrinex.xmlsp.XDataTable)
                return ((com.norrinex.xmlsp.XDataTable) o).getItem(row, column);
            else
            if (o instanceof com.norrinex.xmlsp.XDataRow)
                return ((com.norrinex.xmlsp.XDataRow) o).getItem(column);
        }
        return null;
    }

    public Object getItem(String rootNode, int row, String column) {
        ListIterator i = _tables.listIterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof com.norrinex.xmlsp.XDataTable)
                return ((com.norrinex.xmlsp.XDataTable) o).getItem(row, column);
            else
            if (o instanceof com.norrinex.xmlsp.XDataRow)
                return ((com.norrinex.xmlsp.XDataRow) o).getItem(column);
        }
        return null;
    }

    public int rowCount() {
        return rowCount(_tableName);
    }

    /**
     * -1 marks an empty list, which keeps it apart from a table with zero rows, which returns 0.
     */
    public int rowCount(String rootNode) {
        java.util.ListIterator i = _tables.listIterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof com.norrinex.xmlsp.XDataTable)
                return ((com.norrinex.xmlsp.XDataTable) o).rowCount();
            else
            if (o instanceof com.norrinex.xmlsp.XDataRow)
                return ((com.norrinex.xmlsp.XDataRow) o).rowCount();
        }
        return -1;
    }

    public void setItem(int row, String column, Object val) {
        setItem(_tableName, row, column, val);
    }

    public void setItem(int row, int column, Object val) {
        setItem(_tableName, row, column, val);
    }

    /**
     * Unlike the getters, this loop does not stop at the first element: the same cell is written
     * in every table and every loose row of the list.
     */
    public void setItem(String rootNode, int row, int column, Object val) {
        java.util.ListIterator i = _tables.listIterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof com.norrinex.xmlsp.XDataTable)
                ((com.norrinex.xmlsp.XDataTable) o).setItem(row, column, val);
            else
            if (o instanceof com.norrinex.xmlsp.XDataRow)
                ((com.norrinex.xmlsp.XDataRow) o).setItem(column, val);
        }
    }

    public void setItem(String rootNode, int row, String column, Object val) {
        java.util.ListIterator i = _tables.listIterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o instanceof com.norrinex.xmlsp.XDataTable)
                ((com.norrinex.xmlsp.XDataTable) o).setItem(row, column, val);
            else
            if (o instanceof com.norrinex.xmlsp.XDataRow)
                ((com.norrinex.xmlsp.XDataRow) o).setItem(column, val);
        }
    }

    String _serviceURL = "undefined";
    String _methodName = "undefined";
}
