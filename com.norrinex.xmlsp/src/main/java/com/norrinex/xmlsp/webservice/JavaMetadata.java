/*
 * Describes Java classes as XML: each requested class, and each array component and public field
 * type reached from it, becomes one TYPE element in the form XspProxy reads, while scalars known
 * to XspTypes get none. processClass and processFields recurse, storing one StringBuffer per
 * normalized name in m_mapClasses, so each type is written once. Both maps are rebuilt on each
 * generateMetadata call, and the buffers are joined in Hashtable order, not input order.
 */
package com.norrinex.xmlsp.webservice;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

public class JavaMetadata {
  /**
   * A normalized name present here marks the type as done; the value is the text of its TYPE
   * element.
   */
  Hashtable m_mapClasses;
  Hashtable m_mapAliases;

  public JavaMetadata() {
    super();
  }

  public String generateMetadata(Class[] aClasses, String[] aAliases) 
   throws Exception
  {
    StringBuffer _out = new StringBuffer();
    m_mapClasses = new Hashtable(10000);
    m_mapAliases = new Hashtable(10000);
    
    // Aliases pair with classes by index; null classes, null aliases and empty aliases are
    // skipped.
    if(aAliases != null)
      for(int j = 0; j < aAliases.length; j++)
        if(aClasses[j] != null && aAliases[j] != null && aAliases[j].length() != 0)
          m_mapAliases.put(XspTypes.normalizeTypeName(aClasses[j]), aAliases[j]);

    _out.append("<METADATA>\n");
    int i = 0;
    // Any Throwable, such as a non-creatable struct, becomes an ERROR element instead of an
    // exception, and then no TYPE entries are output.
    try
    {
      for( ; i < aClasses.length; i++)
        processClass(aClasses[i]);
        
      Enumeration e = m_mapClasses.elements();
      while( e.hasMoreElements() )
        _out.append(e.nextElement().toString());
    }
    catch(Throwable e)
    {
      _out.append("<ERROR>");
      _out.append(e.toString());
      _out.append("</ERROR>");
    }

    _out.append("</METADATA>\n");

    return _out.toString();
  }

  public String generateMetadata(Class[] aClasses)
   throws Exception
  {
    return generateMetadata(aClasses, null);
  }

  public String generateMetadata(Class cls)
   throws Exception
  {
    Class[] aClasses = new Class[1];
    aClasses[0] = cls;
    return generateMetadata(aClasses);
  }

  public String generateMetadata(String clsName)
   throws Exception
  {
    Class[] aClasses = new Class[1];
    aClasses[0] = Class.forName(clsName);
    return generateMetadata(aClasses);
  }

  public String generateMetadata(String[] aclsName)
   throws Exception
  {
    Class[] aClasses = new Class[aclsName.length];
    for(int i = 0; i < aclsName.length; i++)
      aClasses[i] = Class.forName(aclsName[i]);
    return generateMetadata(aClasses);
  }

  private void checkCreatableStruct(Class cls, String sName) throws Exception {
    try {
      cls.newInstance();
    } catch(Throwable e) {
      throw new Exception("Class \""+cls.getName()+"\" ("+getClassAlias(sName)+")"+
                          "is not creatable dynamically. Please check it's public, "+
                          "has default constructor and is not a nested class."
                         );
    }
  }
  
  private void processClass(Class cls) throws Exception
  {
    if(cls == null) return;
    String sName = XspTypes.normalizeTypeName(cls);

    // Arrays keep the JVM name with '[' turned to '_', e.g. String[] gives _Ljava.lang.String;.
    if(cls.isArray())
    {
      if(!m_mapClasses.containsKey(sName))
      {
        Class clsItem = cls.getComponentType();
        StringBuffer sb = new StringBuffer();
        // Stored before recursing, so a cycle back to this type stops at the containsKey check.
        m_mapClasses.put(sName, sb);
        sb.append("  <TYPE NAME=\""+getClassAlias(sName)+"\"");
        sb.append(" KIND=\"ARRAY\"");
        sb.append(" ITEMTYPE=\""+getClassAlias(XspTypes.normalizeTypeName(clsItem))+"\"");
        sb.append(" JAVACLASS=\""+cls.getName()+"\"");
        sb.append(" ITEMJAVACLASS=\""+clsItem.getName()+"\"" );
        sb.append("/>\n");
        processClass(clsItem);
      }
    }
    else
    {
      String sXspType = XspTypes.toXspType(cls.getName());
      // Only types XspTypes does not map become STRUCTs; class com.a.B$C, for example, is named
      // com_a_B_C.
      if(sXspType == "")
      {
        if(!m_mapClasses.containsKey(sName)){

          checkCreatableStruct(cls, sName);
          
          StringBuffer sb = new StringBuffer();
          m_mapClasses.put(sName, sb);
          sb.append("  <TYPE NAME=\""+getClassAlias(sName)+"\"");
          sb.append(" KIND=\"STRUCT\"");
          sb.append(" JAVACLASS=\""+cls.getName()+"\"");
          sb.append(">\n");
          processFields(cls, sb);
          sb.append("  </TYPE>\n");
        }
      }
    }
  }

  private void processFields(Class cls, StringBuffer sb) throws Exception {
    if(cls == null) return;
    // getFields returns public fields only, inherited ones included.
    Field[] af = cls.getFields();
    for(int i = 0; i < af.length; i++)
    {
      Field f = af[i];
      Class _cls = f.getType();
      String sType = XspTypes.normalizeTypeName(_cls);
      String s = "    <FIELD NAME=\""+f.getName()+"\" TYPE=\""+getClassAlias(sType)+"\"";
      if(sType=="array") s += " " + _cls.getName() + " " + _cls.getComponentType();
      s += "/>\n";
      sb.append(s);
      // Recursing on the field type gives nested structs and arrays their own TYPE entries.
      processClass(_cls);
    }
  }

  private String getClassAlias(String sName)
  {
    String s = (String )m_mapAliases.get(sName);
    return (s == null) ? sName : s;
  }

}
