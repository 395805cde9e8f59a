/*
 * Keeps a data set's elements, which may be XDataTable or XDataRow objects, in insertion order.
 * Overloads build a table from a result set, a prepared statement or a schema and append it.
 */
package com.norrinex.xmlsp;

public class XDataTableCollection extends java.util.LinkedList {

  public void add(String name, java.sql.ResultSet rs) throws Exception {
    com.norrinex.xmlsp.XDataTable x = new com.norrinex.xmlsp.XDataTable(name, rs);
    this.add(x);
  }
   public void add(String name, java.sql.ResultSet rs, com.norrinex.xmlsp.XSchemaCollection schemas) throws Exception {
    com.norrinex.xmlsp.XDataTable x = new com.norrinex.xmlsp.XDataTable(name, rs, schemas);
    this.add(x);
  }

  public void add(com.norrinex.xmlsp.XDataTable o) throws Exception {
    // The cast to Object selects the inherited LinkedList.add; without it this call would resolve
    // to this method again and recurse without end.
    this.add((Object) o);
  }

  public void add(String name, java.sql.PreparedStatement rs) throws Exception {
    com.norrinex.xmlsp.XDataTable x = new com.norrinex.xmlsp.XDataTable(name, rs);
    this.add(x);
  }

  public void add(XSchema s) throws Exception {
    XDataTable x = new com.norrinex.xmlsp.XDataTable(s);
    this.add(x);
  }

  public void add(XDataRow o) throws Exception {
    this.add((Object)o);
  }


}
