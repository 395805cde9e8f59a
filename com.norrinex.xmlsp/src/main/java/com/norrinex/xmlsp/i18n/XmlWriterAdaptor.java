/*
 * Forwards SAX parse events to an XmlWriter so that a parsed document is written back out as XML.
 * Each callback writes start tags with their attributes, character data and end tags in the order
 * the parser reports them. An IOException from the writer is wrapped in a SAXException, so writing
 * failures stop the parse. The shared m_skip flag turns off every callback and writeAttributes
 * while it is true.
 */
package com.norrinex.xmlsp.i18n;

import com.norrinex.xmlsp.XmlWriter;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//----------------------------------------------------------------------------
// XmlWriterAdaptor
//----------------------------------------------------------------------------

/**
 * Implements a helper class for translating SAX events to XmlWriter objects.<p>
 *
 * Based on the DefaultHandler class, intercepts the SAX events and writes
 * the information to an {@link com.norrinex.xmlsp.XmlWriter} instance.
 */
public class XmlWriterAdaptor
    extends DefaultHandler
{
    //-----------------------------------------------------------------------
    // Instance data
    //-----------------------------------------------------------------------

    protected XmlWriter m_writer = null;

    /**
     * When true, every SAX callback and writeAttributes return without writing; subclasses or
     * callers can set it to suppress part of the output.
     */
    protected boolean   m_skip   = false;

    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------

    public XmlWriterAdaptor()
    {
        // With no writer, setWriter must be called before parsing starts; otherwise the first
        // callback dereferences a null m_writer.
        m_writer = null;
        m_skip   = false;
    }

    public XmlWriterAdaptor(XmlWriter _writer)
    {
        m_writer = _writer;
    }

    //-----------------------------------------------------------------------
    // Interface methods
    //-----------------------------------------------------------------------

    public XmlWriter getWriter()
    {
        return m_writer;
    }

    public void setWriter(XmlWriter _writer)
    {
        m_writer = _writer;
    }

    //-----------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------

    public int findAttribute(Attributes attrs, String qName)
    {
        // A null attribute list is treated like an empty one, and the method returns -1.
        if (attrs != null)
        {
            int len = attrs.getLength();
            for(int i = 0; i < len; i++)
            {
                // Linear search by qualified name that returns the first matching index, so a
                // duplicate name resolves to its earliest position.
                if (qName.equals(attrs.getQName(i))) return i;
            }
        }

        return -1;
    }

    //-----------------------------------------------------------------------
    // ContentHandler interface
    //-----------------------------------------------------------------------

    public void characters(char[] ch, int offs, int len)
        throws SAXException
    {
        if (m_skip) return;

        try
        {
            m_writer.characters(ch, offs, len);
        }
        catch(IOException ioe)
        {
            // Wrapping the IOException lets it pass through the SAX signature, and the parser
            // stops with the original cause attached.
            throw new SAXException(ioe);
        }
    }

    public void endDocument()
        throws SAXException
    {
        if (m_skip) return;

        try
        {
            m_writer.endDocument();
        }
        catch(IOException ioe)
        {
            throw new SAXException(ioe);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        if (m_skip) return;

        try
        {
            // The writer's endElement takes no name, so it closes whatever element it last opened;
            // start and end calls must stay balanced.
            m_writer.endElement();
        }
        catch(IOException ioe)
        {
            throw new SAXException(ioe);
        }
    }

    /**
     * Passes the whitespace through to the writer as character data.
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        if (m_skip) return;

        try
        {
            m_writer.characters(ch, start, length);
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
        if (m_skip) return;

        try
        {
            // Only the qualified name is written; namespaceURI and localName are ignored, so
            // prefixes are copied exactly as they appear in the source.
            m_writer.startElement(qName);

            int len = attrs.getLength();
            for(int i = 0; i < len; i++)
            {
                // Attributes are written immediately after the start tag and before any child
                // content, again by qualified name.
                m_writer.attribute(attrs.getQName(i), attrs.getValue(i));
            }
        }
        catch(IOException ioe)
        {
            throw new SAXException(ioe);
        }
    }

    //-----------------------------------------------------------------------
    // Implementation
    //-----------------------------------------------------------------------

    public void writeAttributes(Attributes attrs)
        throws IOException
    {
        // Unlike the SAX callbacks, this method lets an IOException propagate unwrapped to its
        // caller.
        if (m_skip) return;
        if (attrs == null) return;

        int len = attrs.getLength();
        for(int i = 0; i < len; i++)
        {
            m_writer.attribute(attrs.getQName(i), attrs.getValue(i));
        }
    }
}
