/*
 * Static helpers shared by the element performers: reading attributes from a DOM node and building
 * InitAreaException messages. Each message key gets MSG_PREFIX in front, is looked up through
 * Messages, and is wrapped inside the error.xml-format message.
 */
package com.zaldetia.myflex.common.ui.control.xmlbased;

import com.zaldetia.myflex.common.ui.internal.Messages;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Utility class
 */
public class Util {
    public static final String MSG_PREFIX = "XMLBasedComposite.";
    
    /**
     * Any failure while reading is caught, such as a node with no attributes or a lookup that
     * returns null. A required attribute then becomes an error.attr.not-found exception naming the
     * attribute and the element, while an optional one returns null.
     */
    public static String getAttribute(Node element, String attrName, boolean required) throws InitAreaException {
        try {
            NamedNodeMap attrs = element.getAttributes();
            Node attr = attrs.getNamedItem(attrName);
            
            return attr.getNodeValue();
        } catch (Exception e) {
            if (required)
                throw createInitAreaException("error.attr.not-found", 
                        new String[] {attrName, element.getNodeName()});
            else
                return null;    // no big deal
        }
    }

    public static String getAttribute(Node element, String attrName) throws InitAreaException {
        return getAttribute(element, attrName, true);
    }
    
    /**
     * Builds the detail text from the prefixed key, filling in param when given, then passes it as
     * the only argument of error.xml-format; for example, "error.tab-item.parent" is looked up as
     * XMLBasedComposite.error.tab-item.parent.
     */
    public static InitAreaException createInitAreaException(String message, String[] param) {
        
        String msgDetail = param == null?
                Messages.getString(MSG_PREFIX+message):
                Messages.getString(MSG_PREFIX+message, param);
        return new InitAreaException(
                Messages.getString(MSG_PREFIX+"error.xml-format", new String[] {msgDetail})
                );
    }

    public static InitAreaException createInitAreaException(String message) {
        return createInitAreaException(message, null);
    }
    
}
