/*
 * Applies a batch of row changes, described in an XML request, to a database. The request is
 * parsed and a pooled connection is taken from the cache named by currentsqlid. For each
 * UPDATE_UNIT, column metadata is loaded from schemeServerPort plus the unit's metadataUrl, and
 * each deltaDetails child becomes a DELETE, UPDATE or INSERT according to its updateFlag. The
 * statement text holds placeholders returned by decorateValue, and the matching values collect in
 * the inherited _values list in the same order; executeUnitSQL binds them before it executes.
 * Per-request state lives in the inherited fields, so calls on one instance must not overlap.
 */
package com.norrinex.xmlsp;

import com.norrinex.util.SystemFunctions;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateEngine extends UpdateEngineBase
{
	/**
	 * This field hides the base class's logger, so messages from these methods are logged under
	 * UpdateEngine's category.
	 */
	Logger logger = Logger.getLogger(UpdateEngine.class);
	
    /**
     * The key columns are the metadata columns marked key='yes'. Each key value is read from the
     * detail's col element of the same name, preferring its oldValue so the row is found by the
     * key it had before editing. Keys ID and REV give "DELETE FROM T WHERE ID=? AND REV=?" and
     * append two values.
     */
    private String generateDelete(String tableName,Node detailNode) throws Exception
    {
        String statement = "DELETE FROM " + tableName;

        NodeList  whereColumns = _xp.selectNodeList(_metaRoot,"//COLUMNS/column[@key='yes']");
        String    whereSection = "";
    
        if (whereColumns.getLength() == 0)
            throw new Exception("Can not determine key columns to delete from table "+tableName+".");
    
        for (int i = 0; i < whereColumns.getLength(); i++)
        {
            if (!whereSection.equals("")) whereSection += " AND ";
        
            String  dbName  = getAttribute(whereColumns.item(i),"dbname");
            String  metaName  = getAttribute(whereColumns.item(i),"name");
            String _dbencoding = "";
            Node   updElem = _xp.selectSingleNode(detailNode,"col[@name='"+metaName+"']");
            // A dbencoding of "param" means the unit's encoding, falling back to utf-8 when that
            // is unset. Any other value is used as a charset name. getAttribute returns "" for an
            // absent attribute, which leaves _dbencoding empty.
            if (getAttribute(updElem,"dbencoding")!=null)_dbencoding = getAttribute(updElem,"dbencoding").equals("param")?(_encoding == null?"utf-8":_encoding) : getAttribute(updElem,"dbencoding");
            String  keyValue  = getKeyNodeValue(updElem);
            // Passing false means an empty String key binds an empty string rather than SQL null.
            keyValue = decorateValue(keyValue,getAttribute(whereColumns.item(i),"javatype"),false,_dbencoding);
        
            whereSection += dbName + "=" + keyValue;
        }
    
        statement += " WHERE " + whereSection;
    
        return statement;
    }
     
    /**
     * The SET list comes from detail children that carry an oldValue attribute, limited to columns
     * whose metadata says update='yes'. All SET values are appended to _values before any WHERE
     * value, matching the order of the placeholders in the text.
     */
    private String generateUpdate(String tableName,Node detailNode) throws Exception
    {
        String statement = "UPDATE " + tableName;

        String whereSection = "";
        String setSection   = "";
    
        NodeList updatedColumns = _xp.selectNodeList(detailNode,"*[@oldValue]");    

        for (int i = 0; i < updatedColumns.getLength(); i++)
        {
            String _dbencoding = "";
            Node   attrElem = _xp.selectSingleNode(_metaRoot,"//COLUMNS/column[@name='" + getAttribute(updatedColumns.item(i),"name") + "']");
            // Detail columns with no metadata entry are skipped and never reach the statement.
            if (attrElem==null)continue;
            if (getAttribute(attrElem,"update").equals("yes"))
            {
                if (getAttribute(attrElem,"dbencoding")!=null)_dbencoding = getAttribute(attrElem,"dbencoding").equals("param")?(_encoding == null?"utf-8":_encoding) : getAttribute(attrElem,"dbencoding");
                
                if (!setSection.equals("")) setSection += " , ";
                
                String dbName  = getAttribute(attrElem,"dbname");
                boolean bEmptyValueIsNull = false;
                // The Detail layer's EMPTYVALUEISNULL entry for this field decides whether an
                // empty value is written as SQL null. Without that entry, an empty String is
                // written as an empty string.
                Node evinNode = _xp.selectSingleNode(_metaRoot,
                	"//PRESENTATION/LAYER[@name='Detail']/DATAFIELD[NAME='"+getAttribute(updatedColumns.item(i),"name")+"']/EMPTYVALUEISNULL");
                if (evinNode != null){
                	bEmptyValueIsNull =  getNodeValue(evinNode).equals("yes");
                }
                setSection += dbName + "=" + decorateValue(getNodeValue(updatedColumns.item(i)),
                                                           getAttribute(attrElem,"javatype"),bEmptyValueIsNull,_dbencoding
                                                          );
            }
        }
    
        statement += " SET " + setSection;

        // The WHERE clause uses the same key lookup and oldValue preference as generateDelete.
        NodeList whereColumns = _xp.selectNodeList(_metaRoot,"//COLUMNS/column[@key='yes']");
    
        if (whereColumns.getLength() == 0)
            throw new Exception("Can not determine key columns to update table "+tableName+".");
    
        for (int i = 0; i < whereColumns.getLength(); i++)
        {
        	String _dbencoding = "";
            if (!whereSection.equals("")) whereSection += " AND ";
        
            String  dbName  = getAttribute(whereColumns.item(i),"dbname");
            String  metaName  = getAttribute(whereColumns.item(i),"name");
            Node   updElem = _xp.selectSingleNode(detailNode,"col[@name='"+metaName+"']");
            if (getAttribute(updElem,"dbencoding")!=null)_dbencoding = getAttribute(updElem,"dbencoding").equals("param")?(_encoding == null?"utf-8":_encoding) : getAttribute(updElem,"dbencoding");
            String  keyValue  = getKeyNodeValue(updElem);
            keyValue = decorateValue(keyValue,getAttribute(whereColumns.item(i),"javatype"),false,_dbencoding);
        
            whereSection += dbName + "=" + keyValue;
        }
    
        // nothing to set means nothing to execute
        statement = (setSection.equals("")) ? "" : statement + " WHERE " + whereSection;
    
        return statement;
    }

    /**
     * Every child of the detail is a candidate column, but only columns marked update='yes' in the
     * metadata are written. The column list and the value list grow in step, so the n-th column
     * matches the n-th placeholder. For example, A (yes), B (no) and C (yes) give "INSERT into T (
     * A , C ) VALUES ( ? , ? )".
     */
    private String generateInsert(String tableName,Node detailNode) throws Exception
    {
        String statement = "INSERT into " + tableName;

        String     listSection   = "";
        String     valuesSection = "";
        
        NodeList updatedColumns = _xp.selectNodeList(detailNode,"*");

        for (int i = 0; i < updatedColumns.getLength(); i++)
        {
        	String _dbencoding = "";
            Node   attrElem = _xp.selectSingleNode(_metaRoot,"//COLUMNS/column[@name='" + getAttribute(updatedColumns.item(i),"name") + "']");
            if (attrElem==null)continue;
            if (getAttribute(attrElem,"update").equals("yes"))
            {
                if (!listSection.equals(""))
                {
                    listSection   += " , ";
                    valuesSection += " , ";
                }
            
                String dbName    = getAttribute(attrElem,"dbname");
                if (getAttribute(attrElem,"dbencoding")!=null)_dbencoding = getAttribute(attrElem,"dbencoding").equals("param")?(_encoding == null?"utf-8":_encoding) : getAttribute(attrElem,"dbencoding");
                
                listSection += dbName;
            
                // The detail's isnull="true" attribute turns an empty value into SQL null even for
                // String columns.
                valuesSection += decorateValue(getNodeValue(updatedColumns.item(i)),
                                               getAttribute(attrElem,"javatype"),
                                               "true".equals(getAttribute(updatedColumns.item(i),"isnull")),
                                               _dbencoding
                                              );
            }
        }
    
        statement += " ( " + listSection + " ) VALUES ( " + valuesSection + " )";
    
        return statement;
    }

    /**
     * The table name comes from the COLUMNS element's tableToUpdate attribute, and "?" there
     * aborts the request. Only Deleted, Modified and NewModified produce a statement; any other
     * flag yields "", which executeUnitSQL treats as nothing to run.
     */
    private String generateSQL(Node detailNode) throws Exception
    {
        String statement = "";
    
        Node updColumns = _xp.selectSingleNode(_metaRoot,"//COLUMNS");
        String    tableName = getAttribute(updColumns,"tableToUpdate");
    
        if (tableName.equals("?"))
            throw new Exception("Can not determine table to update.\n");

        // DELETED

        if (getAttribute(detailNode,"updateFlag").equals("Deleted"))
        {
            statement = generateDelete(tableName,detailNode);
        }
        else
        if (getAttribute(detailNode,"updateFlag").equals("Modified"))
        {
            statement = generateUpdate(tableName,detailNode);
        }
        else
        if (getAttribute(detailNode,"updateFlag").equals("NewModified"))
        {
            statement = generateInsert(tableName,detailNode);
        }
        
        if(logger.isDebugEnabled())logger.debug("STATEMENT: " + statement);

        return statement;
    }

    /**
     * Returns an <sql> fragment for one detail, or "" when there is nothing to execute. Any
     * failure is rethrown as an UpdateEngineException carrying the SQL text and, for SQLException,
     * the vendor error code.
     */
    private String executeUnitSQL(Node detail) throws Exception
    {
    	String result = "";
    	if (logger.isDebugEnabled()) logger.debug("Entering executeUnitSQL...");

    	PreparedStatement st = null;
    	String sql = null;
        try
        {
            // The list is cleared before generation so that only this detail's values are bound.
            // Values left from the previous detail would shift every parameter.
            _values.clear();
            sql = generateSQL(detail);
        	logger.debug(sql);
            if (sql.equals("")) return result;
            st = _conn.prepareStatement(sql);
            // JDBC parameter indices start at 1, so the value at list index i fills placeholder
            // i+1.
            for (int i = 0; i < _values.size(); i++) st.setObject(i + 1, _values.get(i));
            int rowCount = st.executeUpdate();

            // The statement is wrapped in CDATA so that quotes and angle brackets in the SQL do
            // not break the returned XML.
            result  = "<sql>";
            result += "<statement><![CDATA[" + sql + "]]></statement>";
            result += "<id>" + getAttribute(detail,"id") + "</id>";
            result += "<rowcount>" + rowCount + "</rowcount>";
            result += "</sql>";
            logger.debug(result);
        }
        catch (Exception e)
        {
        	String message = "";
        	if (e instanceof SQLException)message = "Error Code:"+((SQLException)e).getErrorCode();
        	if (sql != null)message = "Failed executing "+ sql + " \n\t" + message;
        	throw new UpdateEngineException(message,e);
        }
        finally
        {
        	// Closing in finally releases the statement on both the success path and the error
        	// path. Close errors are ignored so they cannot hide the original exception.
        	if (st != null )
        	{
        		try
				{st.close();st=null;}
				catch (Exception e){}
        	}
        }

        return result;
    }

    /**
     * Loads this unit's metadata and runs each deltaDetails child in document order, concatenating
     * the fragments. _method is set from the unit before any statement is built.
     */
    private String executeUnit(Node unit) throws Exception
    {
        String result      = "";
        String metadataUrl = getNodeValue(_xp.selectSingleNode(unit,"metadataUrl"));
        _method = getNodeValue(_xp.selectSingleNode(unit,"method"));
 
        if(logger.isDebugEnabled())logger.debug(metadataUrl);
        
        getNodeValue(_xp.selectSingleNode(unit,"controlid"));
        String _dbencoding = getNodeValue(_xp.selectSingleNode(unit,"dbencoding"));

        InputStream is = null;
        try
        {
            URL url = new URL(_schemeServerPort + metadataUrl);
            is = url.openStream();
            InputSource in = new InputSource(is);
            // The shared parser is reused, so getDocument returns the metadata just parsed. The
            // request's nodes were already selected before this call.
            _parser.parse(in);
            Node  metaRoot           = _parser.getDocument().getDocumentElement();
            NodeList  deltaDetails   = _xp.selectNodeList(unit,"deltaDetails/*");
            for (int i = 0; i < deltaDetails.getLength(); i++)
            {
            	// _encoding and _metaRoot are set before each detail because the generate methods
            	// read them from the fields.
            	_encoding = _dbencoding;
                _metaRoot = metaRoot;
                result += executeUnitSQL(deltaDetails.item(i));
            }
        }
        finally
        {
            // The metadata stream is closed even when parsing or a statement fails.
            if (is!=null)
            {
                is.close();
            }
        }
        return result;
    }

    /**
     * Units run in request order, and an exception from any unit stops the loop and propagates.
     */
    private String update(NodeList updateUnits) throws Exception
    { 
        String sqlAll = "";
    
        for (int k = 0; k < updateUnits.getLength(); k++)
        {
            sqlAll += executeUnit(updateUnits.item(k));
        }

        return sqlAll;
    }
    
    /**
     * With jdbc true, auto-commit is turned off, every unit runs, and one commit follows; a
     * failure triggers a rollback. With jdbc false, no commit or rollback is issued here.
     */
    private String update(InputSource in,String schemeServerPort,boolean jdbc)throws Exception
    {
        Object     connCache = null;
        Connection conn      = null;
        String     result    = null;
        try
        {
           XPathAPI xp = new XPathAPI();
           DOMParser parser = new DOMParser();
           parser.parse(in);
           Node  requestRoot     = parser.getDocument().getDocumentElement();

           String cacheName = getNodeValue(xp.selectSingleNode(requestRoot,"//currentsqlid"));
           connCache = SystemFunctions.getConnectionCache(cacheName);
           conn = SystemFunctions.getConnection(connCache);
           // Turning off auto-commit makes all units of the request succeed or fail together.
           if (jdbc) conn.setAutoCommit(false);

           NodeList  updateUnits = xp.selectNodeList(requestRoot,"//UPDATE_UNIT");
            // These setters must run before update(updateUnits), because executeUnit and the
            // generate methods read the fields they fill.
            setXPathAPI(xp);
            setConnection(conn);
            setDOMParser(parser);
           setSchemeServerPort(schemeServerPort);
           result = update(updateUnits);
           if (jdbc) conn.commit();
           return result;
        }
        finally
        {
            // result is still null only when an exception interrupted the work before update
            // returned, and that is the case that rolls back. Errors from rollback and release are
            // swallowed so the original exception propagates.
            if (jdbc && conn!=null && result==null)
            {
                try{conn.rollback();} catch (Exception ee) {}
            }
            if (connCache != null)
            {
                try{SystemFunctions.releaseConnection(connCache,conn);} catch (Exception ee){}
            }
        }
    }
    
    /**
     * Runs the request without committing or rolling back.
     */
    public String containerManagedUpdate(InputSource in,String schemeServerPort)throws Exception
    {
        return update(in,schemeServerPort,false);
    }
    
    /**
     * Runs the request as a single transaction that commits on success and rolls back on failure.
     */
    public String jdbcManagedUpdate(InputSource in,String schemeServerPort)throws Exception
    {
        return update(in,schemeServerPort,true);
    }
}
