/*
 * Turns a posted XML change set into parameterized DELETE, UPDATE and INSERT statements, runs them
 * in one transaction and replies with an XML status document. processRequest parses the request,
 * opens a connection from the named cache and may load an UpdateHelper whose callbacks can veto or
 * rewrite work. For each update unit it loads a metadata XML file, then builds one statement per
 * changed row with generateSQL or generateWebServiceSQL. The decorate methods put a "?" in the
 * statement text and add the matching bound value to a per-row list, in text order. processRequest
 * binds that list by position, so text order and list order must stay in step.
 */
package com.norrinex.xmlsp;

import com.norrinex.StringFunctions;
import com.norrinex.util.SystemFunctions;
import com.norrinex.xmlsp.i18n.LocalizationUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Servlet-side update engine. It relies on inherited helpers such as encodeXMLWithEntity and
 * getStackTraceAsString to escape text placed in the XML response.
 */
public class MTUpdateManager extends QueryDaoBase {
  private static final boolean DEBUG = false;

  // Set by the contructor
  private ServletConfig config;
  /**
   * Handed to each UpdateHelper; the config itself is used to reach other applications' contexts
   * when loading metadata.
   */
  private ServletContext application;

  /**
   * The config must already be initialised, since the servlet context is read from it here.
   */
  public MTUpdateManager(ServletConfig config) {
    this.config = config;
    this.application = config.getServletContext();
  }

  private static Logger _logger = Logger.getLogger(SystemFunctions.class);

  /**
   * Missing attributes on an Element come back as "" under DOM rules, and a null or non-Element
   * node also gives "", so callers can call equals on the result without null checks.
   */
  private String getAttribute(Node node, String attribute) {
    if (node instanceof Element) {
      return ((Element) node).getAttribute(attribute);
    }
    return "";
  }

  /**
   * Decodes a URL-encoded UTF-8 string byte by byte: "+" becomes a space, "%hh" becomes one byte,
   * and multi-byte sequences are put back together. For example, "%C3%A9" gives 0xC3, which starts
   * a two-byte sequence with sumb=3 and more=1. Then 0xA9 adds its low six bits, giving
   * (3<<6)|0x29 = 233, which is appended as 'é'.
   */
  private static String unescape(String s) {
    StringBuffer sbuf = new StringBuffer();
    int l = s.length();
    int sumb = 0;
    int more = -1; // Continuation bytes still expected for the current character
    for (int i = 0; i < l; i++) {
      /* Get next byte b from URL segment s */
      int ch = s.charAt(i);
      int b;
      switch (ch) {
      case '+':
        b = ' ';
        break;
      case '%':
        ch = s.charAt(++i);
        // Hex digits are read case-insensitively; the final & 0xF keeps each nibble within 0..15.
        int hb = (Character.isDigit((char)ch)
                  ? ch - '0'
                  : 10 + Character.toLowerCase((char)ch) - 'a') & 0xF;
        ch = s.charAt(++i);
        int lb = (Character.isDigit((char)ch)
                  ? ch - '0'
                  : 10 + Character.toLowerCase((char)ch) - 'a') & 0xF;
        b = (hb << 4) | lb;
        break;
      default:
        b = ch;
      }
      if ((b & 0xC0) == 0x80) { // 10xxxxxx (continuation byte)
        sumb = (sumb << 6) | (b & 0x3F); // Add 6 bits to sumb
        // A character is emitted only when its last expected continuation byte arrives.
        if (--more == 0)
          sbuf.append((char)sumb); // Add char to sbuf
      } else if ((b & 0x80) == 0x00) { // 0xxxxxxx (yields 7 bits)
        sbuf.append((char)b); // Store in sbuf
      } else if ((b & 0xE0) == 0xC0) { // 110xxxxx (yields 5 bits)
        sumb = b & 0x1F;
        more = 1; // Expect 1 more byte
      } else if ((b & 0xF0) == 0xE0) { // 1110xxxx (yields 4 bits)
        sumb = b & 0x0F;
        more = 2; // Expect 2 more bytes
      } else if ((b & 0xF8) == 0xF0) { // 11110xxx (yields 3 bits)
        sumb = b & 0x07;
        more = 3; // Expect 3 more bytes
      } else if ((b & 0xFC) == 0xF8) { // 111110xx (yields 2 bits)
        sumb = b & 0x03;
        more = 4; // Expect 4 more bytes
      } else { // 1111110x (yields 1 bit)
        sumb = b & 0x01;
        more = 5; // Expect 5 more bytes
      }
    }
    return sbuf.toString();
  }

  /**
   * Reads only the first child node's text. "&nbsp;" becomes a space and "&lt;" becomes "<". An
   * empty value on an element marked isnull="true" becomes the sentinel "null", which the decorate
   * methods turn into a literal SQL NULL.
   */
  String getNodeValue(Node node) {
    String result = "";
    if (node != null) {
      NodeList children = node.getChildNodes();
      if (children != null) {
        Node textNode = children.item(0);
        if (textNode != null) {
          result = textNode.getNodeValue();
        }
        // The replacements run even when there is no child, in which case they act on "".
        StringBuffer sb =
          StringFunctions.replaceAll(new StringBuffer(result), "&nbsp;",
                                     " ");
        result =
            StringFunctions.replaceAll(sb, "&lt;", "<").toString();
      }
      if (result.equals("")) {
        if (getAttribute(node, "isnull").equals("true")) {
          result = "null";
        }
      }
    }
    return result;
  }

  /**
   * Prefers the oldValue attribute, so a WHERE clause matches the row as it was before the client
   * edited it. It falls back to the element's first text child for cells that were not changed.
   * Unlike getNodeValue, it applies no entity replacements and no isnull handling.
   */
  String getKeyNodeValue(Node node) {
    String result = getAttribute(node, "oldValue");
    if (result.equals("") && node != null) {
        NodeList children = node.getChildNodes();
        if (children != null) {
          Node textNode = children.item(0);
          if (textNode != null) {
            result = textNode.getNodeValue();
          }
        }
    }
    return result;
  }

  
  /**
   * Doubles every single quote for use inside an SQL string literal, so O'Neil becomes O''Neil.
   * Input without a quote is returned as the same object.
   */
  String escapeLine(String s){
    String retvalue = s;
    if (s.indexOf("'") == -1)
    {
      return retvalue;
    }
    else
    {
      StringBuffer hold = new StringBuffer();
      for( int i=0; i < s.length(); i++ )
      {
      char c;
      if( (c = s.charAt( i )) == '\'')
        {
          hold.append("''");
        }
        else
        {
          hold.append(c);
        }
        retvalue = hold.toString();
      }
        return retvalue;
      }
    }

  public static String  dumpString(String s) {
    return LocalizationUtil.dumpString(s);
  }

  /**
   * Returns the text to place in the SQL. The sentinel "null", or an empty text when
   * bEmptyValueIsNull is set, gives a literal null and adds nothing to values. Any other input
   * goes to decorateTypedValue, which normally returns "?" after adding exactly one value.
   */
  String decorateValue(String text, String type, boolean bEmptyValueIsNull, String _dbencoding, List values) throws UnsupportedEncodingException {
    type = type.toLowerCase();
    if (text.equals("null")) {
      return "null";
    }
    if (text.equals("") && bEmptyValueIsNull) {
      return "null";
    } else {
     return decorateTypedValue(type, text, _dbencoding, values);
    }
  }

  /**
   * Converts text to the JDBC object for the type and adds it to values. Numbers go through
   * BigDecimal, so non-numeric text throws NumberFormatException. Dates keep the first 10
   * characters (yyyy-mm-dd). Times cut at the first ".", so text without one makes substring(0,
   * -1) throw. Timestamps take characters 0-9 and 11-18, so "yyyy-mm-ddThh:mm:ss.fff" becomes
   * "yyyy-mm-dd hh:mm:ss". An unknown type adds no value and returns a message that ends up in the
   * SQL text.
   */
  private String decorateTypedValue(String type, String text, String _dbencoding, List values) throws UnsupportedEncodingException {
    String result = "?";
    if (type.equals("int") ||
       type.equals("double") ||
       type.equals("long") ||
       type.equals("number")) {
        values.add(new BigDecimal(text));
    } else if (type.equals("string") ) {
        // An empty database encoding selects the default conversion; any other name is passed on
        // as the target encoding.
        values.add(_dbencoding.equals("") ?
                 LocalizationUtil.safeDbEncoding(text)
                 : LocalizationUtil.doDbEncoding(text, _dbencoding));
    }
    else if (type.equals("date")) {
        values.add(Date.valueOf(text.substring(0,10)));
      }
    else if (type.equals("time")) {
        values.add(Time.valueOf(text.substring(0, text.indexOf("."))));
      }
    else if (type.equals("timestamp") ||
             type.equals("datetime")) {
        values.add(Timestamp.valueOf(text.substring(0,10) + " " + text.substring(11,19)));
      }
    else {
      result =  "unknown type: " + type;
    }
    return result;
  }


  /**
   * Same decision as decorateValue, with a debug trace of each incoming value and type.
   */
  String decorateWSValue(String text, String type, boolean bEmptyValueIsNull, String _dbencoding, List values) throws UnsupportedEncodingException {
    type = type.toLowerCase();
    if (text.equals("null")) {
      return "null";
    }
    _logger.debug("Text:" + text + " Type:" + type);
    if (text.equals("") && bEmptyValueIsNull) {
      return "null";
    } else {
     return decorateTypedValue(type, text, _dbencoding, values);
    }
  }

  /**
   * Builds one statement for a detail row from column metadata under //COLUMNS. That metadata
   * gives the table (tableToUpdate) and, for each column, its name, dbname, key, update, javatype
   * and dbencoding. The row's updateFlag chooses DELETE, UPDATE or INSERT; any other flag returns
   * "", which the caller skips. Values are added to the list in the order their placeholders
   * appear, SET values before WHERE values.
   */
  String generateSQL(Node detailNode, Node metaRoot, XPathAPI xp, String encoding, List values) throws Exception {
      String statement = "";
      String whereSection;
      String setSection;
      String valuesSection;
      String listSection;
      Node node;
      // Get table name.
      whereSection = "";
      setSection = "";
      listSection = "";
      valuesSection = "";
      
      node = selectRequiredNode(xp, metaRoot, "//COLUMNS");
      String tableName = getAttribute(node, "tableToUpdate");
      // "?" is the metadata's marker for an unresolved table and is rejected.
      if (tableName.equals("?")) {
          throw new Exception("Can not determine table to update.\n");
      }

      if (getAttribute(detailNode, "updateFlag").equals("Deleted")) {
          statement = "DELETE FROM ";
          statement += tableName;

          // Every column marked key='yes' takes part in the WHERE clause. Each one needs a col
          // element in the row, or selectRequiredNode throws.
          NodeList whereColumns =
              xp.selectNodeList(metaRoot, "//COLUMNS/column[@key='yes']");
          if (whereColumns.getLength() == 0) {
              throw new Exception("Can not determine key columns to delete from table " +
                 tableName + ".");
          }
          for (int i = 0; i < whereColumns.getLength(); i++) {
              if (!whereSection.equals("")) {
                  whereSection += " AND ";
              }
              String dbName = getAttribute(whereColumns.item(i), "dbname");
              String metaName = getAttribute(whereColumns.item(i), "name");
              String _dbencoding = "";
              node = selectRequiredNode(xp, detailNode, "col[@name='" + metaName + "']");
              _dbencoding = getDBEncoding(node, encoding, _dbencoding);
              String keyValue = getKeyNodeValue(node);
              // Key values are never treated as empty-means-null, so an empty key compares as an
              // empty string or its typed value.
              keyValue = decorateValue(keyValue, getAttribute(whereColumns.item(i), "javatype"), false, _dbencoding, values);
              whereSection += dbName + "=" + keyValue;
          }
          statement += " WHERE " + whereSection;
      } else if (getAttribute(detailNode, "updateFlag").equals("Modified")) {
          statement = "UPDATE ";
          statement += tableName;

          setSection = "";
          // Only cells carrying an oldValue attribute count as changed. Of those, a column is
          // written only if its metadata marks update="yes".
          NodeList updatedColumns = xp.selectNodeList(detailNode, "*[@oldValue]");
          for (int i = 0; i < updatedColumns.getLength(); i++) {
              String _dbencoding = "";
              node = xp.selectSingleNode(metaRoot, "//COLUMNS/column[@name='" + getAttribute(updatedColumns.item(i), "name") + "']");
              if (node != null && getAttribute(node, "update").equals("yes")) {
                _dbencoding = getDBEncoding(node, encoding, _dbencoding);
                if (!setSection.equals("")) {
                  setSection += " , ";
                }
                String dbName = getAttribute(node, "dbname");
                boolean bEmptyValueIsNull = false;
                // Whether an empty edit means NULL comes from the Detail presentation layer's
                // EMPTYVALUEISNULL setting; it defaults to false.
                Node evinNode = xp.selectSingleNode(metaRoot,
                    "//PRESENTATION/LAYER[@name='" + "Detail" + "']/DATAFIELD[NAME='"
                    + getAttribute(updatedColumns.item(i), "name") + "']/EMPTYVALUEISNULL");
                if (evinNode != null) {
                    bEmptyValueIsNull =  getNodeValue(evinNode).equals("yes");
                }
                setSection += dbName + "=" + decorateValue(getNodeValue(updatedColumns.item(i)), getAttribute(node, "javatype"), bEmptyValueIsNull, _dbencoding, values);
              }
          }
          statement += " SET " + setSection;

          NodeList whereColumns = xp.selectNodeList(metaRoot, "//COLUMNS/column[@key='yes']");
          if (whereColumns.getLength() == 0) {
            throw new Exception("Can not determine key columns to update table " + tableName + ".");
          }
          for (int i = 0; i < whereColumns.getLength(); i++) {
              String _dbencoding = "";
              if (!whereSection.equals("")) {
                  whereSection += " AND ";
              }
              String dbName = getAttribute(whereColumns.item(i), "dbname");
              String metaName = getAttribute(whereColumns.item(i), "name");
              node = selectRequiredNode(xp, detailNode, "col[@name='" + metaName + "']");
              _dbencoding = getDBEncoding(node, encoding, _dbencoding);
              String keyValue = getKeyNodeValue(node);
              keyValue = decorateValue(keyValue, getAttribute(whereColumns.item(i), "javatype"), false, _dbencoding, values);
              whereSection += dbName + "=" + keyValue;
          }
          // With no updatable changed columns the whole statement is dropped, along with any key
          // values already added to values.
          statement = setSection.equals("")
              ? "" : (statement + " WHERE " + whereSection);
      } else if (getAttribute(detailNode, "updateFlag").equals("NewModified")) {
          statement = "INSERT into ";
          statement += tableName;

          listSection = "";
          valuesSection = "";
          // Inserts also take only cells with oldValue; a cell's own isnull="true" decides whether
          // an empty value becomes NULL.
          NodeList updatedColumns = xp.selectNodeList(detailNode, "*[@oldValue]");
          for (int i = 0; i < updatedColumns.getLength(); i++) {
            String _dbencoding = "";
            node = xp.selectSingleNode(metaRoot,
                                       "//COLUMNS/column[@name='" +
                                       getAttribute(updatedColumns.item(i),
                                                    "name") + "']");
            if (node != null && getAttribute(node, "update").equals("yes")) {
              if (!listSection.equals("")) {
                listSection += " , ";
                valuesSection += " , ";
              }
              String dbName = getAttribute(node, "dbname");
              _dbencoding = getDBEncoding(node, encoding, _dbencoding);
              listSection += dbName;
              valuesSection += decorateValue(getNodeValue(updatedColumns.item(i)), getAttribute(node, "javatype"),
                  "true".equals(getAttribute(updatedColumns.item(i), "isnull")), _dbencoding, values);
            }
          }
          statement += " ( " + listSection + " ) VALUES ( " + valuesSection +
              " )";
      }
      _logger.debug("STATEMENT:" + statement);
      return statement;
  }

  /**
   * The result depends only on the column's dbencoding attribute and the request encoding. "param"
   * means use the request's encoding, or "utf-8" if it is null. Since processRequest passes ""
   * when the unit has no dbencoding, "param" then yields "", which selects the default conversion.
   */
  private String getDBEncoding(Node node, String encoding, String _dbencoding) {
    _dbencoding = getAttribute(node, "dbencoding").equals("param")
        ? (encoding == null ? "utf-8" : encoding)
        : getAttribute(node, "dbencoding");
    return _dbencoding;
  }

  String generateWebServiceSQL(Node detailNode, Node metaRoot, XPathAPI xp,
                   String encoding, String method, List values) throws Exception {
    String statement = "";
    String whereSection;
    String setSection;
    String valuesSection;
    String listSection;
    Node node;
    whereSection = "";
    setSection = "";
    listSection = "";
    valuesSection = "";


    // Use method name from request to find metadata for rowset
    Node resultNode = xp.selectSingleNode(metaRoot,
            "//*[@NAME='" + method + "'][@SCOPE='public'][@TYPE='XDataSet']/DATASET/RESULTSET");
    // The dataset, table and row forms are tried in that order. The result set and the update
    // block are looked up separately, so they can come from different forms.
    if (resultNode == null) {
      resultNode = xp.selectSingleNode(metaRoot,
          "//*[@NAME='" + method + "'][@SCOPE='public'][@TYPE='XDataTable']/DATASET/RESULTSET");
    }
    if (resultNode == null) {
        resultNode = xp.selectSingleNode(metaRoot,
            "//*[@NAME='" + method + "'][@SCOPE='public'][@TYPE='XDataRow']/DATASET/RESULTSET");
    }

    // Use method name from request to find metadata for update
    Node updateNode = xp.selectSingleNode(metaRoot,
            "//*[@NAME='" + method + "'][@SCOPE='public'][@TYPE='XDataSet']/UPDATE");
    if (updateNode == null) {
      updateNode = xp.selectSingleNode(metaRoot,
              "//*[@NAME='" + method + "'][@SCOPE='public'][@TYPE='XDataTable']/UPDATE");
    }
    if (updateNode == null) {
        updateNode = xp.selectSingleNode(metaRoot,
                "//*[@NAME='" + method + "'][@SCOPE='public'][@TYPE='XDataRow']/UPDATE");
    }
    _logger.debug("insertNode:" + resultNode + ":" + updateNode);
    String tableName = getAttribute(updateNode, "SELECTEDTABLE");
    if (tableName.equals("?")) {
        throw new Exception("Can not determine table to update.\n");
    }
    _logger.debug("About to update table:" + tableName);
    // From here on updateNode is the TABLE element, so COLUMN lookups and UPDATEMETHOD are read at
    // table level.
    updateNode = selectRequiredNode(xp, updateNode, "TABLE[@NAME='" + tableName + "']");

    if (getAttribute(detailNode, "updateFlag").equals("Deleted")) {
        statement = "DELETE FROM ";
        statement += tableName;

        // A null updated-column set means that, under key_updated, every cell in the row is used
        // as a condition.
        List whereColumnNames = getWhereColumnNames(xp, updateNode, null, detailNode);
        if (whereColumnNames.size() == 0) {
            throw new Exception("Can not determine key columns to delete from table " + tableName  + ".");
        }
        for (int i = 0; i < whereColumnNames.size(); i++) {
            if (!whereSection.equals("")) {
                whereSection += " AND ";
            }
            String name = ((String) whereColumnNames.get(i));
            String dbName = name;
            // The RESULTSET must describe every WHERE column, because the bind type comes only
            // from there.
            Node rsNode = selectRequiredNode(xp, resultNode, "*[@name='" + dbName + "']");
            String metaName = name;
            String _dbencoding = "";
            node = selectRequiredNode(xp, detailNode, metaName);
            _dbencoding = getDBEncoding(node, encoding, _dbencoding);
            String keyValue = getKeyNodeValue(node);
            keyValue = decorateWSValue(keyValue, getAttribute(rsNode, "type"), false, _dbencoding, values);
            whereSection += dbName + "=" + keyValue;
        }
        statement += " WHERE " + whereSection;
    } else if (getAttribute(detailNode, "updateFlag").equals("Modified")) {
        statement = "UPDATE ";
        statement += tableName;

        setSection = "";
        NodeList updatedColumns = xp.selectNodeList(detailNode, "*[@oldValue]");
        // Records which columns were written, so getWhereColumnNames can add them to the WHERE
        // clause under key_updated. Their old values are then compared as well.
        Set columnNames = new HashSet();
        for (int i = 0; i < updatedColumns.getLength(); i++) {
            String _dbencoding = "";
            String columnName = updatedColumns.item(i).getNodeName();
            Node node2 = xp.selectSingleNode(updateNode,
                                             "COLUMN[@NAME='" + columnName + "']");
          _logger.debug("--" + (i+1) + ":" + columnName + ":"
                        + getNodeValue(updatedColumns.item(i)) + ":"
                        + getAttribute(node2, "type") + ":"
                        + (node2 != null ? "included" : "omitted"));
            if (node2 != null && getAttribute(node2, "UPDATABLE").equals("Y")) {
                  _dbencoding = getDBEncoding(node2, encoding, _dbencoding);
                  if (!setSection.equals("")) {
                  setSection += " , ";
                }
                String dbName = getAttribute(node2, "NAME");
                Node rsNode = selectRequiredNode(xp, resultNode, "*[@name='" + dbName + "']");
                columnNames.add(columnName);
                // Web-service updates always treat an empty edited value as NULL.
                setSection += dbName + "=" + decorateWSValue(getNodeValue(updatedColumns.item(i)), getAttribute(rsNode, "type"), true, _dbencoding, values);
            }
        }
        statement += " SET " + setSection;

        List whereColumns = getWhereColumnNames(xp, updateNode, columnNames, detailNode);
        if (whereColumns.size() == 0) {
          throw new Exception("Can not determine key columns to update table " + tableName + ".");
        }
        for (int i = 0; i < whereColumns.size(); i++) {
            String _dbencoding = "";
            if (!whereSection.equals("")) {
                whereSection += " AND ";
            }
            String name = (String) whereColumns.get(i);
            Node rsNode = selectRequiredNode(xp, resultNode, "*[@name='" + name + "']");
            node = selectRequiredNode(xp, detailNode, name);
            _dbencoding = getDBEncoding(node, encoding, _dbencoding);
            String keyValue = getKeyNodeValue(node);
            keyValue = decorateWSValue(keyValue, getAttribute(rsNode, "type"), false, _dbencoding, values);
            whereSection += name + "=" + keyValue;
        }
        statement = setSection.equals("")
            ? "" : (statement + " WHERE " + whereSection);
    } else if (getAttribute(detailNode, "updateFlag").equals("NewModified")) {
        statement = "INSERT into ";
        statement += tableName;

        listSection = "";
        valuesSection = "";
        // Every child of the row is a candidate for INSERT, whether or not it has oldValue; only
        // columns marked UPDATABLE="Y" are kept.
        NodeList updatedColumns = xp.selectNodeList(detailNode, "*");
         
        for (int i = 0; i < updatedColumns.getLength(); i++) {
          String _dbencoding = "";
          node = xp.selectSingleNode(updateNode,
                                     "COLUMN[@NAME='" +
                                     updatedColumns.item(i).getNodeName() + "']");
          if (node != null && getAttribute(node, "UPDATABLE").equals("Y")) {
            if (!listSection.equals("")) {
              listSection += " , ";
              valuesSection += " , ";
            }
            String dbName = getAttribute(node, "NAME");
            Node rsNode = selectRequiredNode(xp, resultNode, "*[@name='" + dbName + "']");
            _dbencoding = getDBEncoding(node, encoding, _dbencoding);
            listSection += dbName;
            valuesSection += decorateWSValue(getNodeValue(updatedColumns.item(i)), getAttribute(rsNode, "type"), true, _dbencoding, values);
          }
        }
        statement += " ( " + listSection + " ) VALUES ( " + valuesSection + " )";
    }
    _logger.debug("STATEMENT:" + statement);
    return statement;
}

  /**
   * Returns the element names of all children of the row, in document order.
   */
  private List getAllColumns(XPathAPI xp, Node detailNode) throws
      TransformerException {
    NodeList updatedColumns = xp.selectNodeList(detailNode, "*");
    List columnNames = new ArrayList();
    for (int i = 0; i < updatedColumns.getLength(); i++) {
      String columnName = updatedColumns.item(i).getNodeName();
      columnNames.add(columnName);
    }
    return columnNames;
  }

  /**
   * Chooses the WHERE columns from the table's UPDATEMETHOD. "all" uses every cell in the row and
   * "key" uses KEY="Y" columns. "key_updated" uses the key columns plus the updated ones:
   * removeAll then addAll avoids duplicates and moves any updated key after the others, in HashSet
   * order. Keys [ID, CODE] with updated {CODE, NAME} give ID followed by CODE and NAME in hash
   * order. A missing or other value throws.
   */
  private List getWhereColumnNames(XPathAPI xp, Node updateNode,
                                   Set updatedColumns, Node detailNode) throws
      TransformerException {
    String updateMethod;
    updateMethod = getAttribute(updateNode, "UPDATEMETHOD");
    if ("all".equals(updateMethod)) {
      return getAllColumns(xp, detailNode);
    } else {
      ArrayList columns = getKeyColumns(xp, updateNode);
      if ("key".equals(updateMethod)) {
        return columns;
      } else if ("key_updated".equals(updateMethod)) {
        if (updatedColumns == null) {
          return getAllColumns(xp, detailNode);
        }
        columns.removeAll(updatedColumns);
        columns.addAll(updatedColumns);
        return columns;
      } else {
        throw new IllegalArgumentException("Update method not specified or incorrect: '" + updateMethod + "'");
      }
    }
  }

  /**
   * Returns a fresh mutable list of NAME values for COLUMN children with KEY="Y", in document
   * order, so the caller may change it.
   */
  private ArrayList getKeyColumns(XPathAPI xp, Node updateNode) throws
      TransformerException {
    ArrayList columns = new ArrayList();
    NodeList nodeList = xp.selectNodeList(updateNode, "COLUMN");
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node column = nodeList.item(i);
      boolean isKey = "Y".equals(getAttribute(column, "KEY"));
      String columnName = getAttribute(column, "NAME");
      if (isKey) {
        columns.add(columnName);
      }
    }
    return columns;
  }
  /**
   * Turns an absent node into an exception whose message includes the searched XML, so metadata
   * mismatches can be diagnosed from the response.
   */
  private Node selectRequiredNode(XPathAPI xp, Node parentNode, String xpath) throws TransformerException {
    Node node = xp.selectSingleNode(parentNode, xpath);
    if ( node == null )
        throw new IllegalArgumentException("No node found satisfying path '" + xpath + "' in " + ServletParameters.nodeToXml(parentNode));
    return node;
  }

  /**
   * Processes one posted update request. It uses the connection cache named by currentsqlid, an
   * optional updateHelper class, and UPDATE_UNIT elements, each with metadataUrl, method,
   * controlid, dbencoding and deltaDetails. It always writes a RESPONSE document: DONE lists every
   * executed statement with its row id and row count. ERROR carries the message, stack trace, the
   * failing unit's controlid and the last statement attempted.
   */
  public void processRequest(HttpServletRequest request,
                             HttpServletResponse response) throws IOException {
    ServletOutputStream out = response.getOutputStream();
    Connection conn = null;
    Object connCache = null;
    PreparedStatement st = null;
    String updateStatus = "";
    String sqlLast = "";
    String controlid = "";
    UpdateHelper uh = null;
    try {
      DOMParser parser;

      Node metaRoot;
      InputSource in = null;

      in = new InputSource(request.getInputStream());
      String transportEncoding = LocalizationUtil.getTransportEncoding();
      // A configured transport encoding overrides the parser's own encoding detection.
      if (transportEncoding != null)
        in.setEncoding(transportEncoding);

      NodeList details;
      Node detail;
      XPathAPI xp = new XPathAPI();

      // Parse the posted update request.
      parser = new DOMParser();
      // Do not resolve external entities from the posted XML.
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.parse(in);
      Node requestRoot = parser.getDocument().getDocumentElement();

      // A missing currentsqlid yields "" as the cache name.
      String cacheName = getNodeValue(xp.selectSingleNode(requestRoot, "//currentsqlid"));
      NodeList updateUnits = xp.selectNodeList(requestRoot, "//UPDATE_UNIT");

      connCache = SystemFunctions.getConnectionCache(cacheName);
      conn = SystemFunctions.getConnection(connCache);
      String className = getNodeValue(xp.selectSingleNode(requestRoot, "//updateHelper"));
      if (!className.equals("")) {
          // The class is loaded without initialising it and checked against UpdateHelper before
          // instantiation, so an unrelated class fails with ClassCastException. newInstance needs
          // an accessible no-argument constructor.
          Class updateHelperClass = Class.forName(className, false, MTUpdateManager.class.getClassLoader()).asSubclass(UpdateHelper.class);
          uh = (UpdateHelper)updateHelperClass.newInstance();
          uh.setConnection(conn);
          uh.setServletContext(application);
          uh.setXPathAPI(xp);
          uh.setRequest( parser.getDocument() );
      }
      // Auto-commit is turned off so all units and rows form one transaction; it is switched back
      // on in finally before the connection is released.
      conn.setAutoCommit(false);

      boolean eventResult = true;
      if (uh != null) {
         // If onBegin returns false, no unit runs, but onCommit is still consulted below.
         eventResult = uh.onBegin();
      }
      String sqlAll = "";
      if (eventResult) {
          for (int k = 0; k< updateUnits.getLength();k++){
          sqlLast = "";
          String metadataUrl = getNodeValue(xp.selectSingleNode(updateUnits.item(k), "metadataUrl"));
          String method = getNodeValue(xp.selectSingleNode(updateUnits.item(k), "method"));
          controlid =  getNodeValue(xp.selectSingleNode(updateUnits.item(k), "controlid"));
          String encoding = getNodeValue(xp.selectSingleNode(updateUnits.item(k), "dbencoding"));

          // Here, we separate the application name from the remainder
          // of the metadata file name.  This will allow us to support
          // applicaiton access to metadata beyond the application
          // being executed.
          int fileNamePos = metadataUrl.indexOf("/", 1);
          // For "/app/meta/x.xml", indexOf("/", 1) is 4, giving appName "/app" and fileName
          // "/meta/x.xml". A URL without a second slash makes substring(-1) throw.
          String fileName = metadataUrl.substring(fileNamePos);
          String appName = metadataUrl.substring(0, fileNamePos);
          // getContext returns null when the container does not allow cross-context access or the
          // application does not exist.
          ServletContext c = config.getServletContext().getContext(appName);
          if (c == null) {
            _logger.warn("Context not found: " + appName);
            throw new IllegalStateException("Context not found: " + appName + ". Check Cross-Context permissions in /xmlsp");
          }
          File f = new File(c.getRealPath(fileName));
          // The canonical file path must lie strictly below the context's root directory. A
          // fileName that resolves elsewhere, for example through "../" segments, is refused.
          if (!f.getCanonicalPath().startsWith(new File(c.getRealPath("/")).getCanonicalPath() + File.separator)) {
            throw new IllegalArgumentException("Metadata file outside of context " + appName + ": " + fileName);
          }
          _logger.debug("metadata:" + fileName + ":" + c.getRealPath(fileName + ":" + method));
          in = new InputSource(new FileReader(f));
          // The request parser is reused, so parser.getDocument() from now on returns this
          // metadata document, and that is what onSQL receives. The request nodes already held
          // stay reachable through their own variables.
          parser.parse(in);
          metaRoot = parser.getDocument().getDocumentElement();

          details =
              xp.selectNodeList(updateUnits.item(k), "deltaDetails/*");
          for (int i = 0; i < details.getLength(); i++) {
              sqlLast = "";
              detail = details.item(i);


              String sql = "";
              // A new value list per row keeps the bound parameters aligned with that row's
              // placeholders only.
              List values = new ArrayList();

              // Check if a method was specified at run time. If so, then we are
              // dealing with a web service update and we have to use a different
              // SQL generation code.
              if (!method.equals("")) {
                sql = generateWebServiceSQL(detail, metaRoot, xp, encoding,
                    method, values);
              }
              else {
                sql = generateSQL(detail, metaRoot, xp, encoding, values);
              }
              _logger.debug("SQL:" + sql);
              if (!sql.equals("")) {
                  eventResult = true;
                  if (uh != null) {
                   StringBuffer sbSQL = new StringBuffer(sql);
                   // The helper may rewrite the SQL in place, but it must keep the same "?" count
                   // and order, because values are still bound from the original list. Returning
                   // false skips only this row.
                   eventResult = uh.onSQL(sbSQL, detail, parser.getDocument());
                   sql = sbSQL.toString();
                  }
                  if (eventResult) {
                      if (_logger.isDebugEnabled())
                        _logger.debug("BEFORE SQL: " + sql);
                      // Recorded before execution, so an error response can report the statement
                      // that failed.
                      sqlLast = "<sql><statement>" + encodeXMLWithEntity(sql) +
                              "</statement><id>" + getAttribute(detail, "id") +
                              "</id></sql>";
                      sqlAll += sqlLast;
                      st = conn.prepareStatement(sql);
                      for (int j = 0; j < values.size(); j++) {
                        st.setObject(j + 1, values.get(j));
                      }

                      int rowCount = st.executeUpdate();
                      st.close();
                      st = null;
                      // Removes the trailing "</sql>" (6 characters) and reinserts it after the
                      // row count. "...<id>7</id></sql>" becomes
                      // "...<id>7</id><rowcount>1</rowcount></sql>".
                      sqlAll = sqlAll.substring(0, sqlAll.length() - 6) +
                              "<rowcount>" + rowCount + "</rowcount></sql>";
                  }
              } else {
                  // An empty statement has nothing to execute; go on with the next row.
                  continue;
              }
          }
      }
      }
      eventResult = true;
      if (uh != null) {
       // The helper decides between commit and rollback; the response still reports DONE after a
       // rollback made here.
       eventResult = uh.onCommit();
      }
      if (eventResult) {
          conn.commit();
      } else {
          conn.rollback();
      }
      updateStatus =
            "<RESPONSE status=\"DONE\">" +
            sqlAll + "</RESPONSE>";
      if (_logger.isDebugEnabled())
        _logger.debug("Update status: " + updateStatus);
    } catch (Exception e) {
      // Any failure undoes the whole transaction and notifies the helper; errors during this
      // cleanup are swallowed so the error response is still produced.
      _logger.error(e);
      try {
        conn.rollback();
        if (uh != null) {
         uh.onRollback();
        }
      } catch (Exception ee) {}

      updateStatus =
            "<RESPONSE status=\"ERROR\"><exception>" +
            encodeXMLWithEntity("" + e.getMessage() +
              (e instanceof SQLException ? "Error Code:" + ((SQLException)e).getErrorCode() : ""))
              + "</exception>" +
            "<stacktrace>" +
            encodeXMLWithEntity("" + getStackTraceAsString(e)) +
            "</stacktrace><controlid>" +
            controlid + "</controlid>" + sqlLast +
            "</RESPONSE>";

    }
    finally {
      // The response charset is echoed from the request's "charset" header.
      String charset = request.getHeader("charset");
      response.setContentType("text/xml; charset=" + charset);
      // Writing in finally sends a response for both outcomes.
      out.print(updateStatus);

        // A statement is still open here only if binding or execution threw.
        if (st != null) {
            try {
                st.close();
            } catch (Exception ee) { }
        }
        // Auto-commit is restored before the connection goes back to the cache, so later users of
        // the pooled connection get its default mode.
        if (connCache != null) {
            try {
            conn.setAutoCommit(true);
            SystemFunctions.releaseConnection(connCache, conn);
            } catch (Exception ee) { }
        }
    }
  }
}
