/*
 * Adds two static DOM helpers to the cached XPath API that return an empty string when an
 * attribute or child text is missing.
 */
package com.norrinex.xmlsp;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathAPI extends CachedXPathAPI
{
  public static String getAttribute(Node node, String attribute)
  {
    // Stays empty when the node has no attribute map or lacks the attribute.
    String result = "";

    NamedNodeMap attrMap = node.getAttributes();
    Attr attr = null;
    if(attrMap != null)
    {
      attr = (Attr) attrMap.getNamedItem(attribute);
      if(attr != null)
        result = attr.getValue();
    }
    return result;
  }

  public static String getNodeValue(Node node)
  {
    String result = "";
    if(node != null)
    {
      NodeList children = node.getChildNodes();
      if(children != null)
      {
        // Only the first child is read; if it is an element rather than text, DOM gives null as
        // its node value, so null can be returned.
        Node textNode = children.item(0);
        if(textNode != null)
          result = textNode.getNodeValue();
      }
    }
    return result;
  }

}
