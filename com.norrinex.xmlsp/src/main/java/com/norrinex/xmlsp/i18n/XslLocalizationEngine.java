/*
 * Translates an XSL text by finding a string table between two marker comments and rewriting each
 * xsl:variable inside it. The table text is wrapped in a root element and parsed with SAX by the
 * inner XslHandler. For each variable, the handler either writes the value from getProperty,
 * looked up by the variable's name attribute, or copies the original content when no value exists.
 * The engine strips the XML declaration, prepends its own declaration, and joins the untouched
 * text before and after the table with the rewritten table between new marker comments. One
 * handler is created lazily and reused across calls.
 */
package com.norrinex.xmlsp.i18n;

import com.norrinex.xmlsp.XmlWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

//----------------------------------------------------------------------------
// XslLocalizationEngine
//----------------------------------------------------------------------------

/**
 * This class implements the localisation for the XSL format.
 */
public final class XslLocalizationEngine
    extends LocalizationEngineBase
{
    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------

    private static final boolean DEBUG = false;

    /**
     * Opening marker. Its 34 characters are skipped to reach the first character of the table.
     */
    private static final String MAGIC_BEGIN = "<!-- *** Start String Table ***-->";

    /**
     * Closing marker, 32 characters long. Output resumes right after it.
     */
    private static final String MAGIC_END   = "<!-- *** End String Table ***-->";

    //-----------------------------------------------------------------------
    // Utility classes
    //-----------------------------------------------------------------------

    private final class XslHandler
        extends DefaultHandler
    {
        //-------------------------------------------------------------------
        // Instance data
        //-------------------------------------------------------------------

        private XslLocalizationEngine m_engine   = null;

        /**
         * A new buffer and writer pair is created for each translate call. The writer collects the
         * rewritten table, which is returned as a string.
         */
        private StringWriter          m_strWriter = null;

        private XmlWriter             m_xmlWriter = null;

        /**
         * True while the parser is inside an xsl:variable that has no translation. Elements and
         * text are then copied through until that variable closes.
         */
        private boolean               m_copy     = false;

        //-------------------------------------------------------------------
        // Constructors
        //-------------------------------------------------------------------

        public XslHandler(XslLocalizationEngine engine)
        {
            m_engine = engine;
            m_copy   = false;

            m_strWriter = null;
            m_xmlWriter = null;
        }

        //-------------------------------------------------------------------
        // Utility methods
        //-------------------------------------------------------------------

        private void log(String s)
        {
            LocalizationUtil.logInternal(this, s);
        }

        //-------------------------------------------------------------------
        // Implementation
        //-------------------------------------------------------------------

        public String translate(String s)
        {
            if (s == null) return s;

            // Set-up the stream writer ...
            m_strWriter = new StringWriter(s.length() + 1024);
            // The table is written as a fragment inside a larger document, so its own XML
            // declaration is suppressed.
            m_xmlWriter = new XmlWriter(m_strWriter);
            m_xmlWriter.omitXmlDeclaration = true;

            if (m_engine.getFilter() != null)
                m_xmlWriter.xmlEncoding = m_engine.getFilter().getXmlEncoding();

            // Go find it !
            String res = null;

            try
            {
                XMLReader rdr =
                    XMLReaderFactory.createXMLReader();

                // The handler registers itself, so the ContentHandler methods below receive the
                // events of this parse.
                rdr.setContentHandler(this);

                // Create for now a dummy root XML tag with namespace definitions
                String wrapped = "<r xmlns:xsl=\"dummy1\" xmlns:x=\"dummy2\" " +
                            "xmlns:msxsl=\"dummy3\" xmlns:xsp=\"dummy4\">" +
                             s + "</r>";

                m_xmlWriter.startDocument();
                // The dummy root element r is never written, because it is neither an xsl:variable
                // nor inside a copied one. Only the rewritten variables and copied content reach
                // the output.
                rdr.parse(new InputSource(new StringReader(wrapped)));
                m_xmlWriter.endDocument();

                res = m_strWriter.toString();
                m_strWriter.close();

                return res;
            }
            catch(SAXException e)
            {
                // On a parse or write failure, the table text is returned unchanged rather than
                // partially rewritten.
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

        public void characters(char[] ch, int start, int length)
            throws SAXException
        {
            try
            {
                // Text is written only while copying an untranslated variable. Text inside a
                // translated variable, or between variables, is dropped.
                if (m_copy) m_xmlWriter.characters(ch, start, length);
            }
            catch(IOException ioe)
            {
                throw new SAXException(ioe);
            }
        }

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes attrs)
            throws SAXException
        {
            try
            {
                // A variable with no attributes is not matched here. It is treated like any other
                // element.
                if ( (qName != null) && (qName.equals("xsl:variable")) &&
                     (attrs != null) && (attrs.getLength() > 0) )
                {
                    String id = attrs.getValue("name");

                    // A newline before each variable keeps one variable per line in the rewritten
                    // table.
                    m_xmlWriter.characters("\n");
                    m_xmlWriter.startElement(qName);

                    for (int i = 0; i < attrs.getLength(); i++)
                    {
                        m_xmlWriter.attribute(attrs.getQName(i),
                                              attrs.getValue(i));
                    }

                    // The lookup key is the variable's name attribute. A null result means no
                    // translation exists.
                    String val = m_engine.getProperty(id);
                    if (val != null)
                    {
                        m_xmlWriter.characters(val);
                        // A translated variable is closed here at once. Its original children and
                        // text are then skipped, because m_copy stays false.
                        m_xmlWriter.endElement();
                    }
                    else
                    {
                        // Untranslated - copy the original content through
                        m_copy = true;
                    }
                }
                else if (m_copy)
                {
                    // An element within an untranslated variable
                    m_xmlWriter.startElement(qName);
                    // Attributes of nested elements are copied in their original order under their
                    // qualified names.
                    for (int i = 0; i < attrs.getLength(); i++)
                        m_xmlWriter.attribute(attrs.getQName(i), attrs.getValue(i));
                }
            }
            catch(IOException ioe)
            {
                throw new SAXException(ioe);
            }
        }

        public void endElement(String namespaceURI, String localName,
                               String qName)
            throws SAXException
        {
            // End tags are written only while copying. A translated variable was already closed in
            // startElement.
            if (m_copy)
            {
                try
                {
                    m_xmlWriter.endElement();
                }
                catch(IOException ioe)
                {
                    throw new SAXException(ioe);
                }
                finally
                {
                    // Runs in finally, so copying stops at the closing xsl:variable even if the
                    // write fails. Nested elements keep copying switched on.
                    m_copy = !"xsl:variable".equals(qName);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // Instance data
    //-----------------------------------------------------------------------

    private XslHandler m_handler = null;

    //-----------------------------------------------------------------------
    // ILocalizationEngine interface
    //-----------------------------------------------------------------------

    public String getProperty(String id)
    {
        // Resolution is delegated to the base class with a null second argument.
        return getPropertyInternal(id, null);
    }

    public String translate(String s)
    {
        if (s == null) return s;

        // Knock off the XML "header" - we'll add it back (encoding) on later ...
        s = stripXmlDeclaration(s);

        StringBuffer sb = new StringBuffer(s.length() + 1024);
        // The output begins with the declaration supplied by the base class, and the original
        // declaration removed above is not kept.
        appendXmlDeclaration(sb);

        // *** Magic finders to extract the internal string table ***
        int nBegin = s.indexOf(MAGIC_BEGIN);
        int nEnd   = -1;

        // The end marker is searched only from the start marker onward, so an earlier end marker
        // is ignored.
        if (nBegin >= 0) nEnd = s.indexOf(MAGIC_END, nBegin);

        // With no start marker, nBegin is -1 and this yields 33. nEnd is still -1, so the check
        // below passes the text through.
        int nTableBegin = nBegin + MAGIC_BEGIN.length();
        int nAfterEnd   = nEnd + MAGIC_END.length();

        // If we don't have a string table, exit as-is ...
        if ( (nEnd < 0) || (nEnd <= nTableBegin) || (nAfterEnd > s.length()) ||
             (nTableBegin > s.length()) )
        {
            sb.append(s);
        }
        else
        {
            // Copy everything before MAGIC_BEGIN
            sb.append(s.substring(0, nBegin));

            // We can now build our header
            String xml = s.substring(nTableBegin, nEnd);
            // The original markers are replaced by new "Translated" markers, so the output no
            // longer contains MAGIC_BEGIN or MAGIC_END.
            sb.append("<!-- Translated String Table Start +-->");

            if ((xml != null) && (xml.length() > 0))
            {
                if (m_handler == null) m_handler = new XslHandler(this);
                // The shared handler reuses its m_copy flag from the previous call, but the writer
                // is created fresh on each call.
                xml = m_handler.translate(xml);

                sb.append(xml);
            }

            sb.append("\n<!-- Translated String Table End +-->");
            // Everything after the closing marker is appended unchanged.
            sb.append(s.substring(nAfterEnd));
        }

        s = sb.toString();

        return s;
    }
}
