/*
 * Converts Java objects to XML fragments and back, guided by a metadata Document of TYPE elements
 * carrying NAME, KIND, FIELD, ITEMTYPE, JAVACLASS and ITEMJAVACLASS. marshal and unmarshal first
 * look the type name up among scalar handlers, public methods found by reflection and cached in
 * two lazily built maps; otherwise they find the TYPE element by NAME and recurse through the
 * struct or array helpers for each field or item. Number parsing, date formatting and XML escaping
 * go to the JspBase passed in, or, when none was given, to QueryDaoBase's static methods.
 */
package com.norrinex.xmlsp.webservice;

import com.norrinex.xmlsp.JspBase;
import com.norrinex.xmlsp.QueryDaoBase;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XspProxy {

  private static final boolean DEBUG = false;
  
  /**
   * Fallback type for a marshal or unmarshal call that gives none; each call clears it, so it
   * serves at most one call.
   */
  private String m_curType = null;
  private Document m_oMetadata = null;
  /**
   * NAME to TYPE element index, built on first lookup and not refreshed if the document changes
   * later.
   */
  private Hashtable m_mapTypes;
  private Hashtable m_mapStdMarshalers;
  private Hashtable m_mapStdUnmarshalers;
  private JspBase m_converter;
  private QueryDaoBase m_converter2;

  public XspProxy(Document oMetadata, JspBase converter){
    m_oMetadata = oMetadata;
    m_curType = null;
    m_converter = converter;
    m_converter2 = null;
    m_mapTypes = null;
  }
  public XspProxy(Document oMetadata, QueryDaoBase converter2){
    m_oMetadata = oMetadata;
    m_curType = null;
    m_converter = null;
    m_converter2 = converter2;
    m_mapTypes = null;
  }
  /**
   * Escapes through the JspBase instance when present, else through QueryDaoBase's static encoder.
   */
  private final String encodeXml(String s){
    return (m_converter != null) ? m_converter.encodeXML(s) : QueryDaoBase.encodeXML(s);
  }

  /*  _marshalStruct() - Marshals a structure
   *    Parameters:
   *      obj - the structure object
   *      type - type of the item
   *      nodeType - element of the type in the XspMetadata
   *    Return:
   *      The marshalled structure content.
   **/
  private String  _marshalStruct(Object obj, String type, Node nodeType) throws Exception
  {
    // A null struct yields empty element content, not an error.
    if(obj == null) return "";
    // getElementsByTagName walks the TYPE element's descendants in document order, so fields are
    // written in metadata order.
    NodeList fields = ((Element)nodeType).getElementsByTagName("FIELD");
    StringBuffer res = new StringBuffer("");
    for(int i = 0; i < fields.getLength(); i++)
    {
      Element field = (Element)fields.item(i);
      String fieldName = field.getAttribute("NAME");
      String fieldType = field.getAttribute("TYPE");
      res.append("<" + fieldName + ">");
      Class cls = obj.getClass();
      // Reads the public field of the runtime class; a field named in metadata but absent from the
      // object throws NoSuchFieldException.
      Field fld = cls.getField(fieldName);
      // Each value is marshalled under its declared field type; a field x of type int holding 5
      // yields <x>5</x>.
      res.append(marshal(fld.get(obj), fieldType));
      res.append("</" + fieldName + ">");
    }
    return res.toString();
    
  }

  private String _marshalArray(Object obj, String type, Node nodeType) throws Exception
  {
    if(obj == null) return "";
    String itemType = ((Element)nodeType).getAttribute("ITEMTYPE");
    StringBuffer res = new StringBuffer("");
    // Array handles object and primitive arrays alike, boxing primitives; int[] {7, 8} with
    // ITEMTYPE int yields <ITEM INDEX="0">7</ITEM><ITEM INDEX="1">8</ITEM>.
    int nLen = Array.getLength(obj);
    for(int i = 0; i < nLen; i++){
      res.append("<ITEM INDEX=\""+i+"\">");
      res.append(marshal(Array.get(obj, i), itemType));
      res.append("</ITEM>");
    }
    return res.toString();
  }

  /**
   * Always throws; callers rely on this to stop before their trailing returns.
   */
  private void _throwError(String desc) throws Exception
  {
    throw new Exception(desc);

  }
  /**
   * Scalar marshallers take Object so one reflective signature fits all; a null value becomes 0,
   * an empty string or false depending on the type.
   */
  public String _marshal_Integer(Object o){
    return o == null ? "0" : o.toString();
  }
  public String _marshal_Long(Object o){
    return o == null ? "0" : o.toString();
  }
  public String _marshal_Float(Object o){
    return o == null ? "0" : encodeXml(o.toString());
  }
  public String _marshal_Byte(Object o){
    return o == null ? "0" : o.toString();
  }
  public String _marshal_Short(Object o){
    return o == null ? "0" : o.toString();
  }
  public String _marshal_Character(Object o){
    // A character is written as its numeric code, e.g. 'A' gives 65, and _unmarshal_Character
    // reads it back the same way.
    return o == null ? "0" : Integer.toString(((Character)o).charValue());
  }
  public String _marshal_Double(Object o){
    return o == null ? "0" : encodeXml(o.toString());
  }
  public String _marshal_String(Object o){
    return o == null ? "" : encodeXml((String)o);
  }
  public String _marshal_Boolean(Object o){
    return o == null ? "false" : o.toString();
  }
  /**
   * Date, time and timestamp text comes from the converter's format methods and is then
   * XML-escaped.
   */
  public String _marshal_Date(Object o){
    return encodeXml((m_converter != null)?m_converter.formatDate((Date)o):QueryDaoBase.formatDate((Date)o));
  }
  public String _marshal_Time(Object o){
    return encodeXml((m_converter != null)?m_converter.formatTime((Time)o):QueryDaoBase.formatTime((Time)o));
  }
  public String _marshal_Timestamp(Object o){
    return encodeXml((m_converter != null)?m_converter.formatTimestamp((Timestamp)o):QueryDaoBase.formatTimestamp((Timestamp)o));
  }

  /**
   * Maps Xsp scalar names, plus the extra spelling integer, to the _marshal_ methods; getMethod
   * finds only public methods, so these handlers must stay public. Any other name returns null,
   * which marshal treats as a metadata type.
   */
  public Method _getStdMarshaller(String type) throws Exception
  {
    if(m_mapStdMarshalers == null)
    {
      m_mapStdMarshalers = new Hashtable();
      Class cls = getClass();
      Class[] params = new Class[1];
      // The parameter type must be exactly Object to match the handler signatures.
      params[0] = new Object().getClass();
      m_mapStdMarshalers.put("int", cls.getMethod("_marshal_Integer", params));
      m_mapStdMarshalers.put("integer", cls.getMethod("_marshal_Integer", params));
      m_mapStdMarshalers.put("long", cls.getMethod("_marshal_Long", params));
      m_mapStdMarshalers.put("float", cls.getMethod("_marshal_Float", params));
      m_mapStdMarshalers.put("byte", cls.getMethod("_marshal_Byte", params));
      m_mapStdMarshalers.put("short", cls.getMethod("_marshal_Short", params));
      m_mapStdMarshalers.put("char", cls.getMethod("_marshal_Character", params));
      m_mapStdMarshalers.put("double", cls.getMethod("_marshal_Double", params));
      m_mapStdMarshalers.put("String", cls.getMethod("_marshal_String", params));
      m_mapStdMarshalers.put("boolean", cls.getMethod("_marshal_Boolean", params));
      m_mapStdMarshalers.put("date", cls.getMethod("_marshal_Date", params));
      m_mapStdMarshalers.put("time", cls.getMethod("_marshal_Time", params));
      m_mapStdMarshalers.put("timestamp", cls.getMethod("_marshal_Timestamp", params));
    }
    return (Method)m_mapStdMarshalers.get(type);
  }

  public Object _unmarshal_Integer(String s)
  {
    return new Integer(Integer.parseInt(s));
  }
  public Object _unmarshal_Long(String s)
  {
    return new Long(Long.parseLong(s));
  }
  public Object _unmarshal_Float(String s)
  {
    // The converter parses a double, which the Float constructor then narrows to float.
    return new Float((m_converter != null)?m_converter.parseDouble(s):QueryDaoBase.parseDouble(s));
  }
  public Object _unmarshal_Byte(String s)
  {
    return new Byte(Byte.parseByte(s));
  }
  public Object _unmarshal_Short(String s)
  {
    return new Short(Short.parseShort(s));
  }
  public Object _unmarshal_Character(String s)
  {
    return new Character((char)Integer.parseInt(s));
  }
  public Object _unmarshal_Double(String s)
  {
    return new Double((m_converter != null)?m_converter.parseDouble(s):QueryDaoBase.parseDouble(s));
  }
  public Object _unmarshal_String(String s)
  {
    return s;
  }
  /**
   * new Boolean(String) gives true only for "true" in any letter case; any other text, including
   * empty, gives false.
   */
  public Object _unmarshal_Boolean(String s)
  {
    return new Boolean(s);
  }
  public Object _unmarshal_Date(String s)
  {
    return (m_converter != null)?m_converter.parseDate(s):QueryDaoBase.parseDate(s);
  }
  public Object _unmarshal_Time(String s)
  {
    return (m_converter != null)?m_converter.parseTime(s):QueryDaoBase.parseTime(s);
  }
  public Object _unmarshal_Timestamp(String s)
  {
    return (m_converter != null)?m_converter.parseTimestamp(s):QueryDaoBase.parseTimestamp(s);
  }
  /**
   * Same scheme as _getStdMarshaller, but the handlers are looked up with a single String
   * parameter.
   */
  private Method _getStdUnmarshaller(String type) throws Exception
  {
    if(m_mapStdUnmarshalers == null)
    {
      m_mapStdUnmarshalers = new Hashtable();
      Class cls = getClass();
      Class[] params = new Class[1];
      params[0] = new String().getClass();
      m_mapStdUnmarshalers.put("int", cls.getMethod("_unmarshal_Integer", params));
      m_mapStdUnmarshalers.put("integer", cls.getMethod("_unmarshal_Integer", params));
      m_mapStdUnmarshalers.put("long", cls.getMethod("_unmarshal_Long", params));
      m_mapStdUnmarshalers.put("float", cls.getMethod("_unmarshal_Float", params));
      m_mapStdUnmarshalers.put("byte", cls.getMethod("_unmarshal_Byte", params));
      m_mapStdUnmarshalers.put("short", cls.getMethod("_unmarshal_Short", params));
      m_mapStdUnmarshalers.put("char", cls.getMethod("_unmarshal_Character", params));
      m_mapStdUnmarshalers.put("double", cls.getMethod("_unmarshal_Double", params));
      m_mapStdUnmarshalers.put("String", cls.getMethod("_unmarshal_String", params));
      m_mapStdUnmarshalers.put("boolean", cls.getMethod("_unmarshal_Boolean", params));
      m_mapStdUnmarshalers.put("date", cls.getMethod("_unmarshal_Date", params));
      m_mapStdUnmarshalers.put("time", cls.getMethod("_unmarshal_Time", params));
      m_mapStdUnmarshalers.put("timestamp", cls.getMethod("_unmarshal_Timestamp", params));
    }
    return (Method)m_mapStdUnmarshalers.get(type);
  }

  /**
   * When several TYPE elements share a NAME, the last one in document order wins.
   */
  private Node _findType(String name)
  {
    if(m_mapTypes == null)
    {
      m_mapTypes = new Hashtable(1000);
      NodeList lst = m_oMetadata.getDocumentElement().getElementsByTagName("TYPE");
      for(int i = 0; i < lst.getLength(); i++)
      {
        Element e = (Element)lst.item(i);
        m_mapTypes.put(e.getAttribute("NAME"), e);
      }
    }
    return (Node)m_mapTypes.get(name);
  }
  public String marshal(Object obj, String type) throws Exception {

  	// A null or empty type falls back to m_curType, which is cleared right away whatever the
  	// outcome.
  	if(type == null || "".equals(type)) type = m_curType;

  	m_curType = null;
  	
  	if(type == null || "".equals(type)) _throwError("Invalid type parameter for marshal: " + type);
    Method stdfunc = _getStdMarshaller(type);
    if(stdfunc != null)
    {
      Object[] aParams = {obj};
      // Handlers are invoked on this instance; Method.invoke wraps any exception they throw in
      // InvocationTargetException.
      return (String)stdfunc.invoke(this, aParams);
    }
    else
    {
      Node nodeType = _findType(type);
      if(nodeType == null)
        _throwError("\""+type+"\" type not found in the metadata.\n");
      String kindOfType = ((Element)nodeType).getAttribute("KIND");
      // KIND selects the struct or array path; any other value is an error.
      if(kindOfType.compareTo("STRUCT") == 0)
        return _marshalStruct(obj, type, nodeType);
      else if(kindOfType.compareTo("ARRAY") == 0)
        return _marshalArray(obj, type, nodeType);
      else
        _throwError("Unknown kind of type \""+kindOfType+"\", type name \""+type+"\"");
    }
    // Reached only if _throwError returned, which it never does; the compiler still needs a return
    // here.
    return (obj == null) ? "" : obj.toString();
	}
  
  
  private void trace(String s){
    System.out.println("[XspProxy]:" + s);
  }

  /**
   * Unlike getElementsByTagName, only direct children are collected, so a same-named element
   * deeper inside a field's content is not mistaken for the field.
   */
  private List _childElements(Node node, String name)
  {
    List res = new ArrayList();
    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      if(child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
        res.add(child);
    return res;
  }

  private Object _unmarshalStruct(Node node, String type, Node nodeType) throws Exception
  {
    NodeList fields = ((Element)nodeType).getElementsByTagName("FIELD");
    String sClass = ((Element)nodeType).getAttribute("JAVACLASS");
    // The instance is built with JAVACLASS's no-argument constructor, so fields missing from the
    // XML keep the values that constructor sets.
    Class cls = Class.forName(sClass);
    Object res = cls.newInstance();
    if(node==null){
    	return null;
    }
    int nLen = fields.getLength();
    for(int i = 0; i < nLen; i++)
    {
      Element field = (Element)fields.item(i);
      String fieldName = field.getAttribute("NAME");
      String fieldType = field.getAttribute("TYPE");
      Field f = cls.getField(fieldName);
      List lst = _childElements(node, fieldName);
      // A field is set only when exactly one child element carries its name; zero or repeated
      // occurrences leave it unchanged.
      if(lst.size() == 1)
      {
        Object o = unmarshal((Node)lst.get(0), fieldType);
        f.set(res, o);
      }
    }
    return res;
  }

  private Object _unmarshalArray(Node node, String type, Node nodeType) throws Exception
  {
    if(node==null){
    	return null;
    }
    // Items are placed by their order among the ITEM children; the INDEX attribute written by
    // _marshalArray is not read.
    List items = _childElements(node, "ITEM");
    int nLen = items.size();
    String itemType = ((Element)nodeType).getAttribute("ITEMTYPE");
    String sItemClass = ((Element)nodeType).getAttribute("ITEMJAVACLASS");
    Class clsItem = Class.forName(sItemClass);
    // The length equals the number of ITEM children, so a parent with none gives a zero-length
    // array.
    Object res = Array.newInstance(clsItem, nLen);
    for(int i = 0; i < nLen; i++)
    {
      Object o = unmarshal((Node)items.get(i), itemType);
      Array.set(res, i, o);
    }
    return res;
  }

  public Object unmarshal(Node node, String type) throws Exception {
	// A null node returns null before any type check; unlike marshal, only a null type, not an
	// empty one, falls back to m_curType.
	if (node == null)
		return null;	
    if(type == null) type = m_curType;	
    m_curType = null;
    Method stdfunc = _getStdUnmarshaller(type);
    if(stdfunc != null)
    {
      // getTextContent concatenates all descendant text, so the parser sees the element's full
      // text; a parse failure arrives wrapped in InvocationTargetException.
      String s = node.getTextContent();
      Object[] aParams = {s};
      return stdfunc.invoke(this, aParams);
    }
    else
    {
      Node nodeType = _findType(type);
      if(nodeType == null) {
        _throwError("\""+type+"\" type not found in the metadata.\n");
        return null;
      }
      String kindOfType = ((Element)nodeType).getAttribute("KIND");
      if(kindOfType.compareTo("STRUCT") == 0)
        return _unmarshalStruct(node, type, nodeType);
      else if(kindOfType.compareTo("ARRAY") == 0)
        return _unmarshalArray(node, type, nodeType);
      else
        _throwError("Unknown kind of type \""+kindOfType+"\", type name \""+type+"\"");
      // Like the return in marshal, reached only if _throwError returned.
      return null;
    }

  }
}
