/*
 * Holds the per-request state and the XML and value helpers that UpdateEngine builds statements
 * with. The setters install the connection, XPath helper, parser and server prefix, and the
 * subclass fills _metaRoot, _encoding and _method while it works. decorateValue is where a
 * column's text becomes a bound parameter: it appends a typed value to _values and returns either
 * the "?" placeholder or the literal null for the statement text.
 */
package com.norrinex.xmlsp;

import com.norrinex.StringFunctions;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateEngineBase
{
    Connection  _conn;
    org.w3c.dom.Node      _metaRoot;
    XPathAPI    _xp;
    DOMParser   _parser;
    String      _encoding;
    String      _schemeServerPort;
    String      _method;
    /**
     * Holds the parameters of the statement being built, in placeholder order, with one entry for
     * each "?" that decorateValue returns.
     */
    List        _values = new ArrayList();
    Logger logger = Logger.getLogger(UpdateEngineBase.class);
    public void setXPathAPI(XPathAPI xp)
    {
        _xp = xp;
    }
    
    public void setDOMParser(DOMParser parser)
    {
        _parser = parser;
    }
    
    public void setSchemeServerPort(String ssp)
    {
        _schemeServerPort = ssp;
    }
    
    public void setConnection(Connection conn)
    {
        _conn = conn;
    }
        
    /**
     * Returns "" when the attribute is absent or the node has no attribute map, and never returns
     * null. The node itself must not be null.
     */
    protected static String getAttribute(org.w3c.dom.Node node,String attribute)
    {
        String result ="";
        NamedNodeMap attrMap = node.getAttributes();
        Attr attr = null;
        if (attrMap!=null)
        {
            attr = (Attr) attrMap.getNamedItem(attribute);
            if (attr != null)
            {
                result = attr.getValue();
            }
        }
        return result;
    }

    /**
     * Reads only the first child's text and turns the literal text "&nbsp;" into a space and
     * "&lt;" into "<". An empty value with isnull="true" becomes the string "null", which
     * decorateValue writes as SQL null. A null node gives "".
     */
    protected static String getNodeValue(org.w3c.dom.Node node)
    {
        String result = "";
        if (node != null)
        {
            NodeList children = node.getChildNodes();
            if (children != null)
            {
                org.w3c.dom.Node textNode = children.item(0);
                if (textNode != null)
                {
                    result = textNode.getNodeValue();
                }
                StringBuffer sb = StringFunctions.replaceAll(new StringBuffer(result),"&nbsp;"," ");//$NON-NLS-1$ //$NON-NLS-2$
                result = StringFunctions.replaceAll(sb,"&lt;","<").toString();//$NON-NLS-1$  //$NON-NLS-2$
            }
            if (result.equals("") && getAttribute(node,"isnull").equals("true"))//$NON-NLS-1$  //$NON-NLS-2$
            {
                result = "null";//$NON-NLS-1$ 
            }
        }
        return result;
    }

    /**
     * Prefers the oldValue attribute so that a row whose key was edited is still matched by its
     * stored key, and falls back to the first child's text. Unlike getNodeValue, it neither
     * replaces entity text nor handles isnull.
     */
    protected static String getKeyNodeValue(org.w3c.dom.Node node)
    {
        String result = getAttribute(node,"oldValue");
        if (result.equals("") && node!=null)
        {
            NodeList children = node.getChildNodes();
            if (children != null)
            {
                org.w3c.dom.Node textNode = children.item(0);
                if (textNode != null)
                {
                    result = textNode.getNodeValue();
                }
            }
        }
        return result;
    }
    /**
     * Doubles each single quote, so it's becomes it''s. A string with no quote is returned
     * unchanged.
     */
    protected static String escapeLine(String s)
    {
        String retvalue=s;
        if(s.indexOf("'")!=-1)
        {
            StringBuffer hold = new StringBuffer();
            for(int i=0;i<s.length();i++)
            {
                char c;
                if((c=s.charAt(i))=='\'')
                    hold.append("''");
                else
                    hold.append(c);
            }
            retvalue=hold.toString();
        }
        return retvalue;
    }
    /**
     * Encodes the text to bytes in the given charset, then reads those bytes as ISO-8859-1 so that
     * each char holds one byte. Under utf-8, é becomes two chars. An unknown charset name throws
     * UnsupportedEncodingException.
     */
    private static String doDBEncoding(String text,String _dbencoding)throws UnsupportedEncodingException
    {
        return new String(text.getBytes(_dbencoding),"8859_1");
    }
    
    /**
     * The text "null" and, for non-String types or when bEmptyValueIsNull is set, empty text
     * return the literal null and append nothing. Otherwise one typed value is appended and "?" is
     * returned. An unknown type appends nothing and returns "unknown type: " plus the type into
     * the SQL text.
     */
    protected String decorateValue(String text, String type,boolean bEmptyValueIsNull,String _dbencoding)throws UnsupportedEncodingException
    {
        String result ="?";
        if(text.equals("null"))
            return "null";//$NON-NLS-1$
        if(text.equals("") //$NON-NLS-1$
                &&(bEmptyValueIsNull || !type.equals("String")) )  //$NON-NLS-1$
            return "null";//$NON-NLS-1$
        
        if (type.equals("Int") ||type.equals("Double")) //$NON-NLS-1$//$NON-NLS-2$
        {
            // Int and Double both bind as BigDecimal, which keeps the exact decimal digits of the
            // text.
            _values.add(new BigDecimal(text));
        }
        else if (type.equals("String"))//$NON-NLS-1$
        {
            _values.add(_dbencoding.equals("")?(text):doDBEncoding(text,_dbencoding));//$NON-NLS-1$
        }
        else if (type.equals("Date"))//$NON-NLS-1$ 
        {
            // Only the first 10 characters are used, so a datetime value binds as its date part
            // alone.
            _values.add(Date.valueOf(text.substring(0,10)));
        }
        else if (type.equals("Time"))//$NON-NLS-1$
        {
        	// Takes the text before the first '.', so "10:15:30.0" binds as 10:15:30.
        	_values.add(Time.valueOf(text.substring(0,text.indexOf(".")))); //$NON-NLS-1$
        }
        else if (type.equals("Timestamp"))//$NON-NLS-1$
        {
        	// Joins characters 0 to 9 and 11 to 18 with a space, so whatever separator sits at
        	// index 10, such as T, is replaced. Fractions of a second are dropped.
        	_values.add(Timestamp.valueOf(text.substring(0,10) + " " + text.substring(11,19))); //$NON-NLS-1$
        }
        else
        {
            result = "unknown type: " + type;//$NON-NLS-1$
        }
    
        return result;
    }
}
