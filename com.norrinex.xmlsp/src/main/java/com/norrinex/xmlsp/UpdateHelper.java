/*
 * Holds one request's connection, request document, XPath helper and servlet context. The onBegin,
 * onCommit, onSQL and onRollback hooks each return true unless a subclass overrides them.
 * getContextParameter reads a value under the request's context element and logs any lookup
 * failure instead of throwing it.
 */
package com.norrinex.xmlsp;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateHelper
{
    private Connection        _conn;
    private Document          _reqDoc;
    private XPathAPI          _xp;
    private ServletContext    _sc;

    public boolean onBegin()      throws Exception { return true; }
    public boolean onCommit()     throws Exception { return true; }
    public boolean onSQL(StringBuffer sbSQL,Node detail,Document metadata)   throws Exception { return true; }
    public boolean onRollback()   throws Exception { return true; }
    
    public Connection getConnection()         { return _conn; }
    public ServletContext  getServletContext()     { return _sc; }
    public Document    getRequest()           { return _reqDoc; }
    public XPathAPI    getXPathAPI()          { return _xp; }
    public void setServletContext(ServletContext sc) { _sc = sc; }
    public void setConnection(Connection conn) { _conn = conn; }
    public void setRequest(Document reqDoc)        { _reqDoc = reqDoc; }
    public void setXPathAPI(XPathAPI xp)       { _xp = xp; }
    
    /**
     * Prints the stack trace into an in-memory buffer; the autoflush writer pushes each printed
     * line through. The bytes are decoded with the platform default charset.
     */
    public String getStackTraceAsString (Exception e)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(bytes,true);
        e.printStackTrace(writer);
        return bytes.toString();
    }
    
    /**
     * Reads only the first child's text. Unlike the engine's getNodeValue, it does no entity
     * replacement and no isnull handling.
     */
    public String getNodeValue(Node node)
    {
        String result = "";
        
        if (node != null)
        {
            NodeList children = node.getChildNodes();
            if (children != null)
            {
                Node textNode = children.item(0);
                if (textNode != null)
                {
                    result = textNode.getNodeValue();
                }
            }
        }
        return result;
    }

    /**
     * Returns "" when the element is missing or the lookup fails. setXPathAPI and setRequest must
     * be called first; otherwise the resulting exception is logged through the servlet context,
     * and if that logging also fails it is silently dropped.
     */
    public String getContextParameter(String name)
    {
        String result = "";
        try
        {
            Node node = _xp.selectSingleNode(_reqDoc.getDocumentElement(),
                                             "//context/" + name);
            if (node != null)
            {
                result = getNodeValue(node);
            }
        }
        catch(Exception e)
        {
            try
            {
                _sc.log("UpdateHelper() error while in getContextParameter()\n" +
                          getStackTraceAsString(e)
                       );
            }
            catch(Exception ee)
            {
                // We have too little information to do anything.
            }
        }
        return result;
    }

}
