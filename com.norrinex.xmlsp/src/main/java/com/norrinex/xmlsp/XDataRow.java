package com.norrinex.xmlsp;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.xmlpull.mxp1_serializer.MXSerializer;
import org.xmlpull.v1.XmlSerializer;

/**
 * XDataRow is a table that stores one row of data. References to data are numbers of columns
 */
public class XDataRow extends AbstractDataRow implements Serializable {

    // Namespace for data type attributes
    public final static String NS_DT              = "urn:schemas-microsoft-com:datatypes";
    /**
     * Changing this value makes previously serialized rows unreadable.
     */
    static final long serialVersionUID = -6770648813259108590L;

    /**
     * Shared by every row and used by appendRowXml for date, dateTime and time columns.
     */
    public static SafeDateFormat _dateFormat = new SafeDateFormat( "yyyy-MM-dd" );
    public static SafeDateFormat _timeFormat = new SafeDateFormat( "HH:mm:ss" );    
    /**
     * Column values are 1-based: column n is stored at index n-1, and the list grows on demand.
     */
    private final ArrayList data;
    /**
     * An empty row writes no row element and reports rowCount 0. Only the no-argument constructor
     * and a result set with no rows leave it true.
     */
    private boolean _empty = true;
    /** schema object */
    public XSchema schema = null;
    
    private String tableName =  "XDataRow";
    private String rowName =  "row";        
    private static transient Logger logger = Logger.getLogger( XDataRow.class );
    
    /**
     * <p>
     * The XDataRow class is structure used to represent xml rows.
     * </p>
     *
     */

    public XDataRow() {
        this.schema = new XSchema();
        data = new ArrayList();
    }
    /**
     * Constructor accepting a name of the new object and a ready to use
     * schema.
     * @param name Object name
     * @param t XSchema
     */
    public XDataRow(String name, XSchema t) {
        if( name != null )
            this.tableName = name;
        this.schema     = t;
        // A row built from a schema counts as non-empty even before any value is set.
        _empty = false;
        data = new ArrayList( t.getColumnCount() );
    }

    /**
     * Constructor accepting a ready to use XSchema
     * @param t ready to use XSchema object
     */
    public XDataRow( XSchema t ) {
        this( null, t );
    }

    /**
     * Same as XDataRow(String name, XSchema t) but accepting ready to use XDataRow
     * @param name String
     * @param t XDataRow
     */
    public XDataRow( String name, XDataRow t ) {
        this( name, t.schema );
    }
    /**
     * Copy XDataRow
     * @param r XDataRow
     */
    public XDataRow( XDataRow r ) {
        this( r.getTableName(), r.schema );
        // Values and schema are shared with r, not duplicated.
        data.addAll( r.data );
        _empty = r._empty;
    }

    /**
     * Constructor accepting resultset and its name. Creates new
     * XDataRow instance filled from the first row of the result set.
     * New schema will be created using result set metadata.<br>
     * <b>NOTES:<b> This constructor always creates new schema instance. Column names
     * and types will be taken from JDBC result set metadata.
     * @param name XDataRow name
     * @param rs ResultSet
     * @throws SQLException
     */
    public XDataRow( String name, ResultSet rs ) throws SQLException {
        if( name != null )
            setTableName(name);

        ResultSetMetaData rm = rs.getMetaData();
        // The schema always gets a fresh instance named after rowName, independent of the table
        // name set above.
        schema = new XSchema( rowName, rm, null );
        data = new ArrayList( schema.getColumnCount() );
        
        try {
            // Read the first row only
        	if ( rs.next() ) {                            
                int _colCount = rm.getColumnCount();
                for ( int _j = 1; _j <= _colCount; _j++ ) {
                    // Only non-null character columns are trimmed. Null strings fall through to
                    // getObject.
                    if ( ( rm.getColumnType(_j) == Types.VARCHAR   ||
                          rm.getColumnType(_j) == Types.CHAR     ||
                          rm.getColumnType(_j) == Types.LONGVARCHAR ) &&
                         ( rs.getString(_j) != null ) ) {

                        // Note: trimming the string content
                        this.put( _j, rs.getString(_j).trim() );
                    }else {
                        put( _j, rs.getObject(_j) );
                    }
                }
                if ( logger.isDebugEnabled() )
                	logger.debug("Row is not empty");
                // With no row in the result set, the row stays empty but keeps its schema.
                _empty = false;            		
        	}
        } catch( Exception e1 ) {
            logger.error( "XDataRow(name, rs)", e1 );
            throw e1;
        }
       
    }

    /**
     * Pads with nulls up to column i first, so put(3, x) on an empty list adds three nulls and
     * sets index 2. i must be at least 1.
     */
    private void put ( int i, Object value ) {
        while ( data.size() < i ) {
            data.add( null );
        }
        data.set( i-1, value );    
    }
    
    private Object get ( int i ) {
        // Columns past the stored data read as null instead of throwing.
        return ( i <= data.size() ) ? data.get( i-1 ) : null;
    }
    
    /**
     * Constructor accepting PreparedStatement and its name. Creates new
     * empty XDataRow instance. New schema will be created using
     * result set metadata.<br>
     * <b>NOTES:<b> This constructor always creates new schema instance. Column names
     * and types will be taken from JDBC result set metadata.
     * @param name XDataRow name
     * @param st PreparedStatement
     * @throws SQLException
     */
    public XDataRow( String name, PreparedStatement st ) throws SQLException
    {
        if( name != null )
            setTableName(name);
        
        // Uses statement metadata without executing it, so the row stays empty. The connection is
        // handed to XSchema.
        Connection conn = st.getConnection();
        ResultSetMetaData rm = st.getMetaData();
        schema = new XSchema( rowName, rm, conn );      
        data = new ArrayList( schema.getColumnCount() );
    }

    /**
     * Constructor accepting PreparedStatement. Creates new
     * empty XDataRow instance. New schema will be created using
     * result set metadata.<br>
     * <b>NOTES:<b> This constructor always creates new schema instance. Column names
     * and types will be taken from JDBC result set metadata.
     * @param st PreparedStatement
     * @throws SQLException
     */
    public XDataRow( PreparedStatement st ) throws SQLException
    {
        this( null, st );
    }
    /**
     * Formats the object to ease debugging
     * @param x XDataRow
     * @return String
     */
    public static String format(XDataRow x) {
        if (x == null)
            return "<XDataRow/>";
        return x.getXML();
    }

    /**
     * @see getXml
     */
    public String getXML () { return getXml(); }

    /**
     * Returns the row as an XML document.
     */
    public String getXml () {
        MXSerializer serializer = new MXSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput( writer );
        try
        {
            // Define namespace for data types
            serializer.setPrefix( "dt", NS_DT );
            serializer.startTag( null, tableName );
            appendRowXml( 0, serializer );
            serializer.endTag( null, tableName );
            // endDocument flushes the serializer so the StringWriter holds the complete text.
            serializer.endDocument();
            return writer.toString();
        }
        catch( IOException e )
        {
            // Not expected when writing to a StringWriter
            logger.error( "Unexpected IOException", e );
            return "<" + tableName + " />";
        }
    }
    
    /**
     * Writes the current row to an XmlSerializer.
     * Useful as a one-row strongly-typed xml.
     * @param rowNumber the (optional) row number to add as an attribute.
     *                  If row number is not positive no such attribute is added.
     * @param serializer XmlSerializer
     * @throws IOException on serializer errors
     */
    public void appendRowXml(int rowNumber, XmlSerializer serializer) throws IOException {
        // An empty row writes nothing, which leaves getXml with a bare table element.
        if(!_empty ) {
            serializer.startTag( null, rowName );
            if (rowNumber > 0) {
                serializer.attribute( null, "row", "" + rowNumber );
            }

            // For each data row attribute
            Iterator iter = schema.getColumns();
            while ( iter.hasNext() )
            {
                XSchemaRow schemaRow = (XSchemaRow) iter.next();

                // Add element
                serializer.startTag( null, schemaRow.columnName );

                // Add data type attributes
                serializer.attribute( NS_DT, "dt", schemaRow.columnType );

                // Add data column value to element
                Object value = get( schemaRow.columnId );
                // A null value leaves an element that carries only its type attribute and no text.
                if ( value != null )
                {
                    String text;
                    if ( schemaRow.columnType.equals( "date" ) )
                        text = _dateFormat.format( value );
                    else if ( schemaRow.columnType.equals( "dateTime" ) )
                        text = _dateFormat.format( value ) + "T" + _timeFormat.format( value );
                    else if ( schemaRow.columnType.equals( "time" ) )
                        text = _timeFormat.format( value );
                    else
                        text = value.toString();

                    serializer.text( text );
                }

                // Close element
                serializer.endTag( null, schemaRow.columnName );
            }

            // End the row tag.
            serializer.endTag( null, rowName );
        }

    }

    /**
     * Returns the result set schema XML without the enclosing DATASET element.
     */
    String getResultSetSchemaInternal()
    {
        return schema.getResultSetXml();
    }

    /**
     * @return XDataRow xml representation schema
     */
    public String getResultSetSchema() {
        StringBuffer sb = new StringBuffer( "<DATASET>" );
        sb.append( getResultSetSchemaInternal() );
        sb.append( "</DATASET>" );
        return sb.toString();
    }
    /**
     * Returns XML schema as a fragment (without root)
     * @return String
     */
    public String getXmlSchema() {
      // choice maxOccurs is 1 because this object describes a single row.
      StringBuffer sb = new StringBuffer("<xs:element name=\""+
            tableName+"\" >"
            +"<xs:complexType>"
            +"<xs:choice maxOccurs=\"1\">");
      sb.append( schema.getSchemaXml() );
      sb.append("</xs:choice></xs:complexType></xs:element>");
      return sb.toString();
    }

    /**
     * Returns data object stored at column
     * @param column int
     * @return Object
     */
    public Object getItem( int column ) {
        return get( column );
    }
    /**
     * Sets data object to new row
     * @param column int
     * @param val Object
     */
    public void setItem( int column, Object val ) {
        put( column, val );
    }

    /**
     * Returns 0 for an empty row, 1 otherwise.
     */
    public int rowCount() {
        return _empty ? 0 : 1;
    }

    public ISchema getSchema() {
        return schema;
    }
    
    public String      getTableName() {
        return tableName;
    }
    
    public void        setTableName( String newName ) {
        this.tableName = newName;
    }
    
    public boolean     isEmpty()
    {
        return _empty;
    }
    
    
    public String toString() {
        return getXml();
    }
}
