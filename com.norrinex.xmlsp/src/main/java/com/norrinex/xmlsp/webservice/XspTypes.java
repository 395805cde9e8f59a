package com.norrinex.xmlsp.webservice;

import java.util.Hashtable;

/**
 * Contains the list of types recognized by the XML Stored Procedures system
 * and provides functions to work with this metadata
 */
public class XspTypes {
  /**
   * The static methods below look types up in this one instance; it is built when the class loads.
   */
  private static XspTypes s_obj = new XspTypes();

  // Map between Java types and Xsp types
  public Hashtable m_mapTypes = new Hashtable(1000);

  public XspTypes(){
    // specify types supported by the system
    m_mapTypes.put("boolean", "boolean");
    m_mapTypes.put("char", "char");
    m_mapTypes.put("byte", "byte");
    m_mapTypes.put("short", "short");
    m_mapTypes.put("int", "int");
    m_mapTypes.put("long", "long");
    m_mapTypes.put("float", "float");
    m_mapTypes.put("double", "double");

    m_mapTypes.put("java.lang.Boolean", "boolean");
    m_mapTypes.put("java.lang.Byte", "byte");
    m_mapTypes.put("java.lang.Character", "char");
    // Class maps to the empty string, so toXspType reports it as not to be referenced in the
    // metadata.
    m_mapTypes.put("java.lang.Class", "");
    m_mapTypes.put("java.lang.Double", "double");
    m_mapTypes.put("java.lang.Float", "float");
    m_mapTypes.put("java.lang.Integer", "int");
    m_mapTypes.put("java.lang.Long", "long");
    m_mapTypes.put("java.lang.Short", "short");
    m_mapTypes.put("java.lang.String", "String");
    // The short name "String" is accepted beside the Class.getName() form.
    m_mapTypes.put("String",           "String");
    m_mapTypes.put("java.sql.Date", "date");
    m_mapTypes.put("java.sql.Time", "time");
    m_mapTypes.put("java.sql.Timestamp", "timestamp");
  }
  
  /**
   * toXspType() - function to retrieve Xsp type for a given Java type
   *   @param sJavaType Java type as returned by Class.getName();
   *   @return Xsp type suitable to be put into the metadata, or empty
   *     string, if this type should not be referenced in the metadata.
   */
  public static String toXspType(String sJavaType)
  {
    // Arrays are checked before the map, so every array type is "array" whatever its element type.
    if (isArrayType(sJavaType)) return "array";

    Object res = s_obj.m_mapTypes.get(sJavaType);
    return (res == null) ? "" : res.toString();
  }

  /**
   * isArrayType() - detects whether a type is an array type
   *   @param sJavaType Java type as returned by Class.getName();
   *   @return true if this is an array type
   */
  public static boolean isArrayType(String sJavaType) {
    // An array name from Class.getName() starts with '['. An empty string throws here, and so does
    // null.
    return sJavaType.charAt(0) == '[';
  }

  /**
   * isArrayType() - detects whether a type is an array type
   *   @param cls Java reflection Class instance of the type.
   *   @return true if this is an array type
   */
  public static boolean isArrayType(Class cls) {
    if(cls==null) return false;
    if(cls.isArray()) return true;
    return isArrayType(cls.getName());
  }

  /**
   * normalizeTypeName() - returns a normalized name for a given java reflection Class object
   *   @param cls Java reflection Class instance of the type.
   *   @return A type name in XspMetadata context
   *   All scalar java types are mapped to XspMetadata scalar types.
   */
  public static String normalizeTypeName(Class cls) {
    if(cls==null) return "";
    // Only '[' is replaced: int[] ("[I") gives "_I", and String[] gives "_Ljava.lang.String;".
    if(cls.isArray()) return cls.getName().replace('[', '_');
    String sJavaType = cls.getName();
    String s = toXspType(sJavaType);
    // For unmapped types the Java name is used with '$' and '.' made '_', so a.B$C gives a_B_C.
    if(s=="") 
    { 
      s = sJavaType; 
      s = s.replace('$','_');
      s = s.replace('.','_');
    }
    return s;
  }
}
