package com.norrinex.xmlsp.i18n;

import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Dictionary access and quoting shared by the localization engines.
 * The dictionary is a properties file or a resource bundle; with consolidated
 * resources every key is looked up with the page's prefix.
 */
public abstract class LocalizationEngineBase
	implements ILocalizationEngine
{
	private LocalizationFilter		m_filter;
	private Properties				m_dict;
	private ResourceBundle			m_bundle;
	private String					m_prefix;

	/**
	 * Only one of m_dict and m_bundle is set, and each init clears the other. m_prefix is kept
	 * across init calls.
	 */
	public void init( LocalizationFilter _filter, LocalizationResponse _response, Properties _dict )
	{
		m_filter = _filter;
		m_dict = _dict;
		m_bundle = null;
	}

	public void init( LocalizationFilter _filter, LocalizationResponse _response, ResourceBundle bundle )
	{
		m_filter = _filter;
		m_dict = null;
		m_bundle = bundle;
	}

	public void setPropertiesPrefix( String _prefix )
	{
		m_prefix = _prefix;
	}

	public LocalizationFilter getFilter()
	{
		return m_filter;
	}

	/**
	 * @return Translation of the id, or null if the dictionary has none.
	 */
	public String getProperty( String id )
	{
		return getPropertyInternal( id, null );
	}

	/**
	 * @param prefix Key prefix of the kind of text (like "html."), or null.
	 * @return Translation of the id, or null if the dictionary has none.
	 */
	protected String getPropertyInternal( String id, String prefix )
	{
		if( id == null ) {
			return null;
		}
		// The key is the page prefix, then the kind prefix, then the id: m_prefix "Home.", prefix
		// "html." and id "title" give "Home.html.title".
		String key = (prefix != null ? prefix + id : id);
		if( m_prefix != null ) {
			key = m_prefix + key;
		}
		// A properties dictionary takes precedence. A missing bundle key yields null rather than
		// an exception.
		if( m_dict != null ) {
			return m_dict.getProperty( key );
		}
		if( m_bundle != null ) {
			try {
				return m_bundle.getString( key );
			}
			catch( MissingResourceException e ) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Removes a leading XML declaration ("<?xml ... ?>").
	 */
	protected String stripXmlDeclaration( String s )
	{
		if( s == null ) {
			return s;
		}
		int start = 0;
		while( start < s.length()  &&  Character.isWhitespace( s.charAt( start ) ) ) {
			start++;
		}
		// Leading whitespace is skipped to find the declaration and is dropped with it: "  <?xml
		// version=\"1.0\"?><a/>" gives "<a/>". Without "?>" the text is returned unchanged.
		if( s.startsWith( "<?xml", start ) ) {
			int end = s.indexOf( "?>", start );
			if( end > 0 ) {
				return s.substring( end + 2 );
			}
		}
		return s;
	}

	/**
	 * Appends the XML declaration naming the filter's xml encoding.
	 */
	protected void appendXmlDeclaration( StringBuffer sb )
	{
		sb.append( "<?xml version=\"1.0\"" );
		if( getFilter() != null  &&  getFilter().getXmlEncoding() != null ) {
			sb.append( " encoding=\"" + getFilter().getXmlEncoding() + "\"" );
		}
		sb.append( "?>" );
	}

	/**
	 * @return The value as a double-quoted html attribute value, quotes included.
	 */
	protected String quoteHtmlAttribute( String s )
	{
		// &, < and > are escaped before quotes so the & of &quot; is not escaped again.
		return "\"" + encodeHtmlText( s ).replace( "\"", "&quot;" ) + "\"";
	}

	/**
	 * @return The text with &amp;, &lt; and &gt; escaped.
	 */
	protected String encodeHtmlText( String s )
	{
		// s must not be null.
		StringBuffer sb = new StringBuffer( s.length() + 16 );
		for( int i = 0; i < s.length(); i++ ) {
			char ch = s.charAt( i );
			switch( ch ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				default: sb.append( ch );
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the value as a double-quoted JavaScript string literal.
	 */
	protected void quoteJScriptString( String s, StringBuffer sb )
	{
		sb.append( '"' );
		for( int i = 0; i < s.length(); i++ ) {
			char ch = s.charAt( i );
			switch( ch ) {
				case '\\': sb.append( "\\\\" ); break;
				case '"': sb.append( "\\\"" ); break;
				case '\n': sb.append( "\\n" ); break;
				case '\r': sb.append( "\\r" ); break;
				// Writing < as \x3C keeps a "</script>" in the value from ending an enclosing
				// script block.
				case '<': sb.append( "\\x3C" ); break;
				default: sb.append( ch );
			}
		}
		sb.append( '"' );
	}
}
