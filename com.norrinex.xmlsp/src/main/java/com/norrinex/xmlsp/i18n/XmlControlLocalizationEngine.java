package com.norrinex.xmlsp.i18n;

import com.norrinex.xmlsp.XmlWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

//----------------------------------------------------------------------------
// XmlControlLocalizationEngine
//----------------------------------------------------------------------------

/**
 * This class implements the localization for the proprietary XmlControl
 * format.
 */
public final class XmlControlLocalizationEngine
    extends PageTabLocalizationEngine
{
    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------

    private static final boolean DEBUG = false;

    /**
     * Walks the document as a small state machine: XMLCONTROL > PRESENTATION > HTML or
     * DICTIONARIES > DICTIONARY > ENTRY. Only elements on that path are recognised. Everything
     * else goes to the superclass unchanged.
     */
    private final class XmlHandler
        extends XmlWriterAdaptor
    {
        //-------------------------------------------------------------------
        // Constants
        //-------------------------------------------------------------------

        private static final String ELEM_XMLCONTROL = "XMLCONTROL";

        private static final String ELEM_PRESENTATION = "PRESENTATION";

        private static final String ELEM_HTML         = "HTML";

        private static final String ELEM_DICTIONARIES = "DICTIONARIES";

        private static final String ELEM_DICTIONARY   = "DICTIONARY";

        private static final String ELEM_ENTRY        = "ENTRY";

        private static final String ATTR_NAME         = "NAME";

        private static final String ATTR_TYPE         = "TYPE";

        /**
         * The ids only need to be distinct for the switch cases. Their values are XMLCONTROL 10,
         * PRESENTATION 20, HTML 30, DICTIONARIES 31, DICTIONARY 40, DICTIONARY_SKIP 41 and ENTRY
         * 50.
         */
        private static final int ID_NONE = 0;

        private static final int ID_UNKNOWN = 1;

        private static final int ID_XMLCONTROL = 10;

        private static final int ID_PRESENTATION = ID_XMLCONTROL + 10;

        private static final int ID_HTML = ID_PRESENTATION + 10;

        private static final int ID_DICTIONARIES = ID_HTML + 1;

        private static final int ID_DICTIONARY = ID_HTML + 10;

        private static final int ID_DICTIONARY_SKIP = ID_DICTIONARY + 1;

        private static final int ID_ENTRY = ID_DICTIONARY + 10;

        //-------------------------------------------------------------------
        // Utility classes
        //-------------------------------------------------------------------

        private final class NodeEntry
        {
            //---------------------------------------------------------------
            // Instance data
            //---------------------------------------------------------------

            public String name = null;

            public int id      = ID_NONE;

            public Object data = null;

            //---------------------------------------------------------------
            // Constructors
            //---------------------------------------------------------------

            public NodeEntry() { }

            public NodeEntry(String _name, int _id)
            {
                name = _name;
                id   = _id;

                data = null;
            }

            public NodeEntry(String _name, int _id, Object _data)
            {
                name = _name;
                id   = _id;
                data = _data;
            }

            //---------------------------------------------------------------
            // Overridden methods
            //---------------------------------------------------------------

            public String toString()
            {
                return "name=" + name + ", id=" + id + ", data=" + data;
            }
        }

        //-------------------------------------------------------------------
        // Instance data
        //-------------------------------------------------------------------

        private XmlControlLocalizationEngine m_engine = null;

        private Stack                        m_stack  = null;

        /**
         * Current node, kept outside the stack. The stack holds its ancestors, and null marks an
         * element off the recognised path.
         */
        private NodeEntry                    m_lastNode = null;

        //-------------------------------------------------------------------
        // Constructors
        //-------------------------------------------------------------------

        public XmlHandler(XmlControlLocalizationEngine _engine)
        {
            m_engine   = _engine;
            m_stack    = null;
            m_lastNode = null;
        }

        //-------------------------------------------------------------------
        // Utility methods
        //-------------------------------------------------------------------

        private void log(String s)
        {
            LocalizationUtil.logInternal(this, s);
        }

        /**
         * Restores the parent as the current node; called exactly once per end tag.
         */
        private NodeEntry popNode()
        {
            m_lastNode = (NodeEntry)m_stack.pop();

            return m_lastNode;
        }

        /**
         * Saves the current node and makes the given one current. Exactly one push per start tag
         * keeps the stack aligned with the end tags.
         */
        private void pushNode(NodeEntry _node)
        {
            m_stack.push(m_lastNode);

            m_lastNode = _node;
        }

        //-------------------------------------------------------------------
        // Implementation
        //-------------------------------------------------------------------

        public String translate(String s)
        {
            if (s == null) return s;

            // Set-up the stream writer ...
            StringWriter strWriter = new StringWriter(s.length() + 1024);
            XmlWriter   xmlWriter = new XmlWriter(strWriter);

            // Fresh state for each call. The empty NodeEntry has id ID_NONE, so the root element
            // can be matched against XMLCONTROL.
            m_stack    = new Stack();
            m_lastNode = new NodeEntry();

            if (m_engine.getFilter() != null)
            {
                // The output encoding follows the engine's filter. Without a filter, no encoding
                // is set.
                xmlWriter.xmlEncoding = m_engine.getFilter().getXmlEncoding();
            }
            else
            {
                xmlWriter.xmlEncoding = null;
            }

            setWriter(xmlWriter);

            // Go find it !
            try
            {
                XMLReader rdr =
                    XMLReaderFactory.createXMLReader();

                rdr.setContentHandler(this);
                rdr.parse(new InputSource(new StringReader(s)));

                String res = strWriter.toString();
                strWriter.close();

                return res;
            }
            catch(SAXException e)
            {
                // Any parse or write failure returns the input text unchanged.
                return s;
            }
            catch(IOException e2)
            {
                return s;
            }
        }

        //-------------------------------------------------------------------
        // ContentHandler interface
        //-------------------------------------------------------------------

        public void characters(char[] ch, int offs, int len)
            throws SAXException
        {
            // Inside HTML, text is buffered instead of written, so the whole body can be
            // translated at the end tag.
            if ( (m_lastNode != null) && (m_lastNode.id == ID_HTML) )
            {
                ((StringBuffer)m_lastNode.data).append(ch, offs, len);
            }
            else super.characters(ch, offs, len);
        }

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes attrs)
            throws SAXException
        {
            if (m_lastNode != null)
            {
                boolean handled = false;

                // If no case below pushes a node, the size stays the same and a null node is
                // pushed instead.
                int oldSize = m_stack.size();

                // Each state advances only on its expected child name. Any other element leaves
                // the state unchanged and gets a null node.
                switch(m_lastNode.id)
                {
                case ID_NONE:
                    {
                        // Check for XmlControl
                        if ( (qName != null) &&
                             (qName.equals(ELEM_XMLCONTROL)) )
                        {
                            pushNode(new NodeEntry(qName, ID_XMLCONTROL));
                        }
                    }
                    break;

                case ID_XMLCONTROL:
                    {
                        // Check for Presentation
                        if ( (qName != null) &&
                             (qName.equals(ELEM_PRESENTATION)) )
                        {
                            pushNode(new NodeEntry(qName, ID_PRESENTATION));
                        }
                    }
                    break;

                case ID_PRESENTATION:
                    {
                        // Check for HTML
                        if ( (qName != null) &&
                             (qName.equals(ELEM_HTML)) )
                        {
                            pushNode(new NodeEntry(qName, ID_HTML,
                                                   new StringBuffer(4096)));
                            // m_skip stays true until the HTML end tag clears it.
                            m_skip = true;
                        }
                        else
                        if ( (qName != null) &&
                             (qName.equals(ELEM_DICTIONARIES)) )

                        {
                            pushNode(new NodeEntry(qName, ID_DICTIONARIES));
                        }
                    }
                    break;

                case ID_DICTIONARIES:
                    {
                        // Check for Dictionary
                        if ( (qName != null) &&
                             (qName.equals(ELEM_DICTIONARY)) )

                        {
                            // A DICTIONARY whose TYPE is missing or is not "stringTable" is pushed
                            // as DICTIONARY_SKIP. m_skip then stays set until its end tag.
                            boolean skipDictionary = true;

                            int i = findAttribute(attrs, ATTR_TYPE);
                            if (i >= 0 && attrs != null)
                            {
                                String val = attrs.getValue(i);
                                if ((val != null) &&
                                    (val.equals("stringTable")) )
                                {
                                    skipDictionary = false;
                                    pushNode(new NodeEntry(qName, ID_DICTIONARY));
                                }
                            }

                            if (skipDictionary)
                            {
                                m_skip = true;
                                pushNode(new NodeEntry(qName, ID_DICTIONARY_SKIP));
                            }
                        }
                    }
                    break;

                case ID_DICTIONARY:
                    {
                        // Check for Entry
                        if ( (qName != null) &&
                             (qName.equals(ELEM_ENTRY)) )
                        {
                            // Translate the Entry if possible ...
                            int i = findAttribute(attrs, ATTR_NAME);
                            // An ENTRY without NAME, with an empty NAME, or without a translation
                            // pushes nothing here. It then gets a null node and passes through
                            // unchanged.
                            if (i >= 0)
                            {
                                String name = attrs.getValue(i);
                                if ((name != null) && (name.length() > 0))
                                {
                                    // See if we can translate it !
                                    String val = m_engine.getProperty(name);
                                    if (val != null)
                                    {
                                        try
                                        {
                                            // The node is pushed before writing, so the ENTRY end
                                            // tag reaches the ID_ENTRY case. That case only clears
                                            // m_skip, because the end tag has already been written
                                            // here.
                                            pushNode(new NodeEntry(qName,
                                                                   ID_ENTRY,
                                                                   name));

                                            // Bung it out as a single element
                                            m_writer.startElement(qName);
                                            // The original attributes are kept, and only the text
                                            // content is replaced with the translation.
                                            writeAttributes(attrs);
                                            m_writer.characters(val);
                                            m_writer.endElement();

                                            m_skip = true;
                                        }
                                        catch(IOException ioe)
                                        {
                                            throw new SAXException(ioe);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                if (oldSize == m_stack.size())
                {
                    pushNode(null); // Keep the stack balanced with endElement
                }
            }
            else pushNode(null);

            // Always called, and after m_skip has been updated above, so the superclass sees the
            // new flag for this element.
            super.startElement(namespaceURI, localName, qName, attrs);
        }

        public void endElement(String namespaceURI, String localName,
                               String qName)
            throws SAXException
        {
            // Off-path element: the end tag goes to the superclass first, then the matching null
            // node is popped.
            if (m_lastNode == null) { super.endElement(namespaceURI, localName, qName); popNode(); }
            else
            {
                try
                {
                    switch(m_lastNode.id)
                    {
                    case ID_HTML:
                        {
                            // Translate the HTML !
                            m_skip = false;

                            try
                            {
                                // Translated as HTML by the parent engine, not as XML.
                                String html =
                                    m_engine.translateHtml(((StringBuffer)m_lastNode.data).toString());

                                // Write it out !
                                m_writer.startElement(ELEM_HTML);
                                m_writer.characters(html);
                                m_writer.endElement();
                            }
                            catch(IOException ioe)
                            {
                                throw new SAXException(ioe);
                            }
                        }
                        break;

                    case ID_DICTIONARY_SKIP:
                        m_skip = false;
                        break;

                    case ID_ENTRY:
                        m_skip = false;
                        break;

                    // XMLCONTROL, PRESENTATION, DICTIONARIES and stringTable DICTIONARY end tags
                    // pass through unchanged.
                    default:
                        super.endElement(namespaceURI, localName, qName);
                    }
                }
                finally
                {
                    // Popped in finally so the stack stays aligned even when writing throws.
                    popNode();
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------

    private void log(String s)
    {
        LocalizationUtil.logInternal(this, s);
    }

    //-----------------------------------------------------------------------
    // ILocalizationEngine interface
    //-----------------------------------------------------------------------

    public String translate(String s)
    {
        if (s == null) return s;

        // Knock off the XML "header" - we'll add it back (encoding) on later ...
        s = stripXmlDeclaration(s);
        // An empty result after stripping is returned without parsing.
        if ((s == null) || (s.length() == 0)) return s;

        // Now we skip around looking for translatable nodes !
        XmlHandler handler = new XmlHandler(this);

        return handler.translate(s);
    }

    /**
     * Calls the parent's translate directly; this class's own translate would parse the HTML as
     * XmlControl again.
     */
    private final String translateHtml(String s)
    {
        return super.translate(s);
    }
}
