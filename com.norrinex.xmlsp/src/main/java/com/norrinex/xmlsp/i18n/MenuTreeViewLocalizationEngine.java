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

/**
**		This class performs the translation of menu and tree view XML.
**
**/
public final class MenuTreeViewLocalizationEngine
	extends LocalizationEngineBase
{
	private static final boolean DEBUG = false;

	/**
	**	SAX handler that rewrites the XML, replacing item labels with translations.
	**/
	private final class XmlHandler
		extends XmlWriterAdaptor
	{
		/************************  Instance members  ********************************/

		private MenuTreeViewLocalizationEngine m_engine;

		/**		sid values of the enclosing "item" elements.	**/
		private  Stack m_stack;

		/****************************** Methods ************************************/

		/**
		 * Constructor.
		**/
		public XmlHandler( MenuTreeViewLocalizationEngine _engine )
		{
			m_engine = _engine;

			// The stack exists only while translate runs, and the parse callbacks rely on
			// translate having created it.
			m_stack = null;
		}

		private void log( String s )
		{
			LocalizationUtil.logInternal( this, s );
		}

		public String translate( String s )
		{
			// Sanity checks.
			if( s == null ) {
				return s;
			}

			// Create a string writer to store the translated contents.
			StringWriter strWriter = new StringWriter( s.length() + 1024 );

			// Create a buffered wrapper.
			XmlWriter xmlWriter = new XmlWriter( strWriter );

			// A new stack for each call keeps entries left by a parse that stopped on an error
			// from carrying into the next input.
			m_stack = new Stack();

			// With no filter the encoding stays null. MENU and TREE elements are then passed to
			// the base handler unchanged.
			if( m_engine.getFilter() != null ) {
				xmlWriter.xmlEncoding = m_engine.getFilter().getXmlEncoding();
			}
			else {
				xmlWriter.xmlEncoding = null;
			}

			// Set the writer for this handler.
			setWriter( xmlWriter );

			// Parse the XML structure.
			try {
				XMLReader rdr = XMLReaderFactory.createXMLReader();
				// Do not resolve external entities.
				rdr.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				rdr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				rdr.setContentHandler( this );

				// Parse data from the input stream.
				rdr.parse( new InputSource( new StringReader( s ) ) );

				// Retrieve the output data...
				String res = strWriter.toString();
				strWriter.close();
				return res;
			}
			catch( SAXException e ) {
				// Input that fails to parse is returned as given, never as partial output.
				return s;
			}
			catch( IOException e ) {
				return s;
			}
		}

		public void startElement( String namespaceURI, String localName, String qName, Attributes	attrs )
			throws SAXException
		{
			// Check if output is being skipped by closing tag processing, etc.
			if( m_skip ) {
				return;
			}

			// Indicate that processing is taking place.
			boolean handled = false;

			// The ENCODING attribute of a MENU or TREE element is replaced with the writer's
			// encoding so the declaration matches the output. Other attributes are copied as they
			// are.
			if( (m_writer.xmlEncoding != null)  &&  (qName != null)  &&  (qName.equals( "MENU" ) || qName.equals( "TREE" )) ) {
				try {
					// Init a new element.
			        m_writer.startElement( qName );

					// Write attributes that may have been changed due to encoding change.
					int len = attrs.getLength();
					for( int i = 0; i < len; i++ ) {
						String name = attrs.getQName( i );
						String val = null;
						if( (name != null) && name.equals( "ENCODING" ) ) {
							val = getWriter().xmlEncoding;
						}
						else {
							val = attrs.getValue( i );
						}
						m_writer.attribute( name, val );
					}
					handled = true;
				}
				catch( IOException e ) {
					throw new SAXException( e );
				}
			}
			else if( (qName != null)  &&  qName.equals( "item" ) ) {
				int len = attrs.getLength();
				String sid = null;
				for( int i = 0; i < len; i++ ) {
					if( "sid".equals( attrs.getQName( i ) ) ) {
						sid = attrs.getValue( i );
						break;
					}
				}
				// The sid is pushed even when absent (null). That way each item end tag pops
				// exactly one entry, and nested items see their own sid.
				m_stack.push( sid );
			}
			else if( (qName != null)  &&  qName.equals( "label" ) ) {
				String sid = (String)m_stack.peek();
				if( sid != null  &&  sid.length() > 0 ) {
					// The key is the sid plus ".label", so sid "file.open" looks up
					// "file.open.label". Without a translation the label passes through unchanged.
					String val = m_engine.getProperty( sid + "." + qName );
					if( val != null ) {
						try {
							// Init a new element.
					        m_writer.startElement( qName );

					        // Write the translated contents of the element tag.
							m_writer.characters( val );

							// The replacement label is written complete here. m_skip then drops
							// the original label's children until its end tag.
							m_writer.endElement();

					        // Skip the "label" tag being processed.
							m_skip = true;

							handled = true;
						}
						catch( IOException e ) {
							throw new SAXException( e );
						}
					}
				}
			}

			if( !handled ) {
				super.startElement( namespaceURI, localName, qName, attrs );
			}
		}

		public void endElement( String namespaceURI, String localName, String qName )
			throws SAXException
		{
			if( (qName != null)  &&  qName.equals( "item" ) ) {
				m_stack.pop();
			}
			else if( m_skip  &&  (qName != null)  &&  qName.equals( "label" ) ) {
				// Returning here keeps the original closing label tag out of the output, because
				// the replacement label is already closed.
				m_skip = false;
				return;
			}

			super.endElement( namespaceURI, localName, qName );
		}

	}		// XmlHandler class

	public String translate( String s )
	{
		// Sanity checks.
		if( s == null ) {
			return s;
		}

		// Strip XML declaration and prolog, if present.
		s = stripXmlDeclaration( s );
		// Input that held only a declaration or prolog is returned as left after stripping.
		if( s == null  ||  s.length() == 0 ) {
			return s;
		}

		// Create a new XML handler.
		XmlHandler handler = new XmlHandler( this );

		// Translate xml.
		return handler.translate( s );
	}
}
