package com.norrinex.xmlsp.i18n;

import com.norrinex.xmlsp.XmlspProperties;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
**
** 1) Localization engine translates application text,
**		using a dictionary (resource bundle or simple
**		properties dictionary).  Only the responsibility
**		of this engine is to translate, not perform any
**		encoding conversions.
**
**	2) Conversions may occur before, after or both
**		before and after (this is the most common case),
**		such as...
**		a) Translate data from JSP before encoding
**			conversion
**		b) Translate data from JSP after encoding
**			conversion
**
** One or more conversions must be performed between
**	"JSP data" and "output data to the browser" whenever:
**
**	a) JSP encoding is different from "Java lang" encoding
**	b) Data object encoding is different from  "Java lang"
** 		encoding.
**	c) JSP encoding is different from data object encoding
**
**
**
*/
public final class LocalizationUtil
{
	/************************  Class members  ********************************/

	static 				Logger			_logger;
	/**
	 * Loaded once when the class loads, so later edits to xmlsp.properties are not seen here.
	 */
	static	 			Properties  	xmlspProp;


	/**
	**		For debug output, if enabled.
	**/
	public static final boolean			DEBUG				= false;

	// Class initializer.
	static
	{
		// Init logger.
		_logger = Logger.getLogger( LocalizationUtil.class );

		// Init xmlsp properties.
		xmlspProp = XmlspProperties.getInstance();
	}

	/**
	**		Re-encodes the text using the given database encoding.
	**
	** @return Converted string, or null if the text is null.
	**
	*/
	public static String doDbEncoding( String text, String _dbencoding )
		throws UnsupportedEncodingException
	{
		if( text == null ) {
			return null;
		}

		// Encodes with the database encoding and maps each byte to one Latin-1 char, so "é" with
		// UTF-8 becomes the two chars "Ã©". An unknown encoding throws
		// UnsupportedEncodingException.
		return new String( text.getBytes( _dbencoding ), "8859_1" );
	}

	/**
	**		For debugging.
	**/
	public static String dumpString( String s )
	{
		if( s == null )  {
			return "[null]";
		}

		StringBuffer sb = new StringBuffer( s.length() * 8 );
		sb.append( "\"" + s + "\":\r\n" );
		// One line per char, giving its index, hex code and the char itself.
		for( int i = 0; i < s.length(); i++ )  {
			char ch = s.charAt( i );
			sb.append( "[" + i + "] " );
			sb.append( "0x" + Integer.toHexString( ch ) );
			sb.append( ' ' );
			sb.append( '\'' );
			sb.append( ch );
			sb.append( '\'' );
			sb.append( "\r\n" );
		}

		return sb.toString();
	}

	/**
	* @return Instance of ENCODING value.
	*/
	public static String getDbEncoding()
	{
		String res = (String)xmlspProp.get( "i18n.db-encoding" );
		// "default" in any case turns conversion off by returning null. Unset or empty means
		// ISO-8859-1, so conversion runs unless it is turned off.
		if( "default".equalsIgnoreCase( res ) ) {
			return null;
		}

		if( res == null  ||  res.length() == 0 ) {
			res = "ISO-8859-1";
		}
		return res;
	}

	/**
	**	@return Locale from the "i18n.system-locale" option, or null if not set.
	**/
	public static Locale getSystemLocale()
	{
		Locale result = null;
		String locale = (String)xmlspProp.get( "i18n.system-locale" );
		// Returns null when unset, unlike the filter, which falls back to the JVM default locale.
		// Tokens split on _ or -.
		if( locale != null  &&  locale.length() > 0 ) {
			String lang = "", country = "", var = "";
			StringTokenizer st = new StringTokenizer( locale, "_-" );
			if( st.hasMoreTokens() ) {
				lang = st.nextToken();
			}
			if( st.hasMoreTokens() ) {
				country = st.nextToken();
			}
			if( st.hasMoreTokens() ) {
				var = st.nextToken();
			}
			result = new Locale( lang, country, var );
		}
		return result;
	}

	/**
	* @return Instance of ENCODING value.
	*/
	public static String getTransportEncoding()
	{
		String res = (String)xmlspProp.get( "i18n.transport-encoding" );
		// Same rules as getDbEncoding, with UTF-8 when unset.
		if( "default".equalsIgnoreCase( res ) ) {
			return null;
		}

		if( res == null  ||  res.length() == 0 ) {
			res = "UTF-8";
		}
		return res;
	}

	/**
	 * Logged at debug level, so output depends on the log4j level set for this class.
	 */
	public static void logInternal( String s )
	{
		// Log via log4j.
		_logger.debug( s );
	}

	public static void logInternal( Object owner, String s )
	{
		// owner must not be null.
		logInternal( owner.getClass().getName() + "[" + Integer.toHexString( owner.hashCode() ) + "]: " + s );
	}

	/**
	**		Performs database encoding conversions, if
	**	"i18n.db-encoding" config option is set.
	**
	** @return Converted string if config option is set, otherwise
	**	returns the original string unchanged.
	**
	*/
	public static String safeDbEncoding( String text )
		throws UnsupportedEncodingException
	{
		// Only an explicit "default" leaves text unchanged. With the ISO-8859-1 fallback,
		// characters that encoding cannot hold become '?'.
		String enc = getDbEncoding();
		if( enc == null ) {
			return text;
		}

		return doDbEncoding( text, enc );
	}

}
