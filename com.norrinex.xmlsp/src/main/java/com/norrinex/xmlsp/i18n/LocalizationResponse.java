package com.norrinex.xmlsp.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
**		This class implements access to a cache, wraps the output stream
**  and optionally retrieves and caches its content.  "optionally" meaning
**  a copied of the content is not made if there is no data in the response.
**
**/
public final class LocalizationResponse
	extends HttpServletResponseWrapper
{
	/************************  Instance members  ********************************/

	/**		Cache instance		**/
	private LocalizationCache			m_cache;

	/**		This will perform the actual translation of text	**/
	private ILocalizationEngine			m_engine;		// Translator

	/**
	 * True once getEngine has run, so a null engine is not looked up again.
	 */
	private boolean						m_engineRequested;

	/**		Filter object which created the response	**/
	private LocalizationFilter			m_filter;

	/**		Data will be written to this delegate		**/
	private LocalizationStream			m_locStream;

	/**		Data will be written to this delegate		**/
	private ServletOutputStream			m_outStream;

	/**		"Wrapped" response.		**/
	private HttpServletResponse			m_response;

	/**		"Wrapped" request.		**/
	private HttpServletRequest			m_request;

	/**		Data will be written to this delegate		**/
	private PrintWriter					m_writer;

	//
	private String						m_filePath;
	/**
	 * The file path is computed once per response. Computing it also resets the properties path,
	 * which derives from it.
	 */
	private boolean						m_filePathRequested;

	//
	private String						m_propsPath;
	private boolean						m_propsPathRequested;

	/********************************** Methods ************************************/

	/**
	**		Constructor.
	**
	**/
	public LocalizationResponse( HttpServletRequest _request, HttpServletResponse _response, LocalizationFilter _filter )
		throws IOException
	{
		// Wrap the delegate.
		super( _response );

		m_response = _response;

		// Save current request and filter instance.
		m_request = _request;
		m_filter = _filter;

		// Save current cache reference.
		m_cache = _filter.getCache();

		// Init members.
		m_engine  = null;
		m_engineRequested = false;
		m_locStream = null;
		m_outStream = null;
		m_writer = null;
		m_filePath = null;
		m_filePathRequested = false;
		m_propsPath = null;
		m_propsPathRequested = false;
	}

	private LocalizationStream createLocStream()
		throws IOException
	{
		if( m_locStream == null ) {
			// One stream per response, shared by getOutputStream and getWriter.
			m_locStream = new LocalizationStream( m_response.getOutputStream(), this );
		}
		return m_locStream;
	}

	/**
	**	Finish the response.	Called from the owner filter.
	**
	**/
	public void finish()
		throws IOException
	{
        // Nothing is written if the page never asked for a writer or a stream.
        if( m_writer != null ) {
        	m_writer.flush();		// text still held by the writer goes to the stream first
        }
        if( m_locStream != null ) {
        	m_locStream.close();		// any remaining bytes in buffer will be transferred
        							// - also, content-length header will be set
        }
	}


	/**
	**	Context path with path separators turned into dots.
	**/
	private final String getAppName()
	{
		// "/shop" gives "shop" and "/a/b" gives "a.b"; the root context "" stays empty.
		String res = m_request.getContextPath();
		if( res != null ) {
			res = res.replace( '\\', '.' );
			res = res.replace( '/', '.' );
			if( res.length() > 1  &&  res.charAt( 0 ) == '.' ) {
				res = res.substring( 1 );
			}
		}
		return res;
	}

	/**
	**	@return Data cached for the current resource, or null.
	**/
	public byte[] getCachedData()
		throws IOException
	{
		if( m_cache == null ) {
			return null;
		}
		// The dictionary path joins the lookup only for properties resources, so editing the
		// dictionary also invalidates the cached data.
		String propPath = ((m_filter != null) && m_filter.isPropertiesResource()? getPropertiesPath() : null);
		return m_cache.getData( getFilePath(), propPath );
	}

	/**
	**	Retrieves the encoding of output data.
	**
	**/
	public String getEncoding()
	{
		return m_filter.getResponseEncoding();
	}

	/**
	**	Retrieves file path of the currently requested resource.
	**
	**
	**/
	private String getFilePath()
	{
		if( !m_filePathRequested ) {
			m_filePathRequested = true;
			m_propsPathRequested = false;
			m_propsPath = null;
			m_filePath = m_request.getPathTranslated();
			if( m_filePath == null  ||  m_filePath.length() == 0 ) {
				// getSession() creates a session if the request has none.
				m_filePath = m_request.getSession().getServletContext().getRealPath( m_request.getServletPath() );
			}
		}
		return m_filePath;
	}

	LocalizationFilter getFilter()
	{
		return m_filter;
	}

	/**
	**	@return Instance of ILocalizationEngine.
	**
	**/
	ILocalizationEngine getEngine()
		throws IOException
	{
		if( !m_engineRequested ) {
			m_engineRequested = true;
			// An IOException, such as a missing properties file, leaves the engine null. No
			// dictionary also means no engine, and only the bundle branch sets a key prefix.
			try {
				if( m_filter.isPropertiesResource() ) {
					Properties props = getProperties();
					if( props != null ) {
						m_engine = m_filter.createEngine();
						if( m_engine != null ) {
							m_engine.init( m_filter, this, props );
						}
					}
				}
				else {
					ResourceBundle resBundle = getResourceBundle();
					if( resBundle != null ) {
						m_engine = m_filter.createEngine();
						if( m_engine != null ) {
							m_engine.init( m_filter, this, resBundle );
							// Since using consolidated resources and having ResourceBundle, prefix
							//	will have a set value, like "Home" - this is to avoid using the prefix
							//	for each lookup.
							m_engine.setPropertiesPrefix( getPropertiesPrefix() );
						}
					}
				}
			}
			catch( IOException ioe ) {
				// Valid behavior.
			}
		}
		return m_engine;
	}

	public ServletOutputStream getOutputStream()
		throws IOException
	{
		// The output stream and the writer exclude each other, as the servlet API requires.
		if( m_outStream == null ) {
			if( m_writer != null ) {
				throw new IllegalStateException( "getWriter() has already been called on this response." );
			}
			m_outStream = createLocStream();
		}
		return m_outStream;
	}

	/**
	 * @return Dictionary loaded from the properties file, or null if there is no path.
	 */
	private Properties getProperties()
		throws IOException
	{
		String path = getPropertiesPath();
		if( path != null  &&  path.length() != 0 ) {
			Properties props = null;
			FileInputStream stm;

			// A missing file throws FileNotFoundException here.
			stm = new FileInputStream( path );
			try {
				props = new Properties();
				// Properties.load(InputStream) reads the file as ISO-8859-1.
				props.load( stm );
				return props;
			}
			finally {
				if( stm != null ) {
					try {
						stm.close();
					}
					catch ( Exception e ) {
						/* eat it */
					}
				}
			}
		}
		return null;
	}

	/**
	** Retrieves path of the dictionary file corresponding to the jsp currently being served.
	** Multi-threading note: depends on getFilePath() for thread safety.
	**
	*/
	private String getPropertiesPath()
		throws IOException
	{
		if( m_propsPathRequested ) {
			return m_propsPath;
		}

		m_propsPathRequested = true;
		m_propsPath = null;

		// Retrieve file path of the currently requested resource.
		String path = getFilePath();
		if( path == null  ||  path.length() == 0 ) {
			// This is valid if not using PathTranslated()... so don't throw exception at this time...
			return null;
		}
		File file = new File( path );
		String dir = file.getParent();
		String name = file.getName();
		if( dir == null  ||  name == null ) {
			return null;
		}
		// "/web/app/home.jsp" gives "/web/app/home.properties" with the default extension. A name
		// without a dot is kept whole.
		int dotIndex = name.lastIndexOf( '.' );
		if( dotIndex >= 0 ) {
			name = name.substring( 0, dotIndex );
		}
		m_propsPath = dir + File.separator + name + "."
				+ m_filter.getDictionaryExtension();
		return m_propsPath;
	}

	/**
	**	Key prefix for lookups in a consolidated resource bundle.
	**/
	private final String getPropertiesPrefix()
	{
		// Using multiple resource bundles or a single resource bundle?
		if( !m_filter.isConsolidatedResources() ) {
			return null;
		}

		// get the path info
		String s = m_request.getServletPath();
		// Servlet paths "" or "/" fall back to the path info.
		if( s == null  ||  s.length() < 2 ) {
			s = m_request.getPathInfo();
		}
		if( s == null ) {
			return null;
		}

		// index > 0 keeps a leading dot, which is dropped below. "/admin/home.jsp" gives
		// "admin.home.".
		int index = s.lastIndexOf( '.' );
		if( index > 0 ) {
			s = s.substring( 0, index );
		}
		s = s.replace( '/', '.' );
		s = s.replace( '\\', '.' );
		if( s.length() > 1 && s.charAt( 0 ) == '.' ) {
			s = s.substring( 1 );
		}
		s = s + '.';

		return s;
	}

	/**
	 * @return Resource bundle for the current request, or null if none is found.
	 */
	private ResourceBundle getResourceBundle()
	{
		// Determine resource bundle name based on the servlet path being used.
		String bundleName = null;

		// Using multiple resource bundles or a single resource bundle?
		if( m_filter.isConsolidatedResources() ) {
			// Using a single resource bundle: no need to look at request information.
			bundleName = m_request.getContextPath();
			// When consolidated, the bundle name is the context path without its slash, so "/shop"
			// gives "resources.shop.shop" once the app name is added.
			if( bundleName != null  &&  bundleName.length() > 1 ) {
				if( (bundleName.charAt( 0 ) == '/')
					|| (bundleName.charAt( 0 ) == '\\') )
				{
					bundleName = bundleName.substring( 1 );
				}
			}
		}
		else {
			// Multiple resource bundle encoding format per URL.

			// Get the servlet path.
			bundleName = m_request.getServletPath();
			if( bundleName == null  ||  bundleName.length() < 2 ) {
				bundleName = m_request.getPathInfo();
			}

			// Convert characters in servlet path specific to J2EE to characters suitable for encoding
			//	the resource (hierarchy) name.
			if( bundleName != null  &&  bundleName.length() > 1 ) {
				if( (bundleName.charAt( 0 ) == '\\') || (bundleName.charAt( 0 ) == '/') ) {
					bundleName = bundleName.substring( 1 );
				}
				// "/admin/home.jsp" becomes "admin/home" and then "admin.home"; with context
				// "/shop" the bundle is "resources.shop.admin.home".
				int index = bundleName.lastIndexOf( '.' );
				if( index > 0 ) {
					bundleName = bundleName.substring( 0, index );
				}
				if( (index >= 0) && ((index+1) < bundleName.length()) ) {
					bundleName = bundleName.substring( index + 1 );
				}
				bundleName = bundleName.replace( '/', '.' );
				bundleName = bundleName.replace( '\\', '.' );
			}
		}
		if( bundleName == null ) {
			return null;
		}

		// Prepend "WEBAPP_NAME".
		String appName = getAppName();
		if( appName != null  &&  appName.length() > 0 ) {
			bundleName = appName + "." + bundleName;
		}

		// Prepend "resources".
		bundleName = "resources." + bundleName;

		try {
			// Looked up with the filter's configured system locale, not the request's locale.
			return ResourceBundle.getBundle( bundleName, m_filter.getSystemLocale() );
		}
		catch ( MissingResourceException e ) {
			// No bundle for this resource.
		}
		return null;
	}

	public PrintWriter getWriter()
		throws IOException
	{
		if( m_writer == null ) {
			if( m_outStream != null ) {
				throw new IllegalStateException( "getOutputStream() has already been called on this response." );
			}
			// Characters are encoded with the filter's response encoding, while the charset in the
			// content type comes from the HTTP encoding.
			m_writer = new PrintWriter( new OutputStreamWriter( createLocStream(), getEncoding() ) );
		}
		return m_writer;
	}

	/**
	 * @return true if the localization stream has already sent its data.
	 */
	public boolean isCommitted()
	{
		// Only the localization stream's state counts, so this is false before any output is
		// requested.
		return ((m_locStream != null)? m_locStream.isCommitted() : false);
	}

	private void log( String s )
	{
		LocalizationUtil.logInternal( "LocalizationResponse[" + Integer.toHexString( hashCode() ) + "] " + s );
	}

	/**
	**
	 * @see javax.servlet.ServletResponse#reset()
	**/
	public void reset()
	{
		// Throws once committed. Otherwise the buffered localized bytes are dropped before the
		// wrapped response is reset.
		if( isCommitted() ) {
			throw new IllegalStateException( "Response already committed." );
		}
		if( m_locStream != null ) {
			m_locStream.reset();
		}
		super.reset();
	}

	/**
	 * @param data
	 * @throws IOException
	 */
	public void setCachedData( byte[] data )
		throws IOException
	{
		if( m_cache != null ) {
			// Stored under the same file and dictionary paths that getCachedData checks. Nothing
			// is kept when caching is off.
			String propPath = ((m_filter != null) && m_filter.isPropertiesResource()? getPropertiesPath() : null);
			m_cache.setData( getFilePath(), propPath, data );
		}
	}

	public void setContentType( String s )
	{
		// Check if the filter has a configured content type.
		if( m_filter.getContentType() != null ) {
			// Use the configured value.
			s = m_filter.getContentType();
		}

		// A configured content type replaces the caller's. Any charset is cut and the HTTP
		// encoding appended: "text/html; charset=UTF-8" gives "text/html;  charset=ISO-8859-1",
		// and null gives "text/html; charset=" with the same encoding.
		if( s != null ) {
			// Remove charset, if such exists... will be overridden below.
			int index = s.indexOf( "charset" );
			if( index > 0 ) {
				s = s.substring( 0, index );
			}
			else {
				s = s + ";";
			}
		}
		else {
			s = "text/html;";
		}

		// This determines the encoding we write inside the HTML body...
		s = s + " charset=" + m_filter.getHttpEncoding();

		// Let the core write the content type.
		m_response.setContentType( s );
	}

	public void setContentLength( int i )
	{
		// Passed straight to the wrapped response.
		m_response.setContentLength( i );
	}

	public void setBufferSize( int i )
	{
		m_response.setBufferSize( i );
	}

	public void flushBuffer()
		throws IOException
	{
		super.flushBuffer();
	}

	public int getBufferSize()
	{
		return super.getBufferSize();
	}

	public String getCharacterEncoding()
	{
		return super.getCharacterEncoding();
	}

	public Locale getLocale()
	{
		return super.getLocale();
	}

	public ServletResponse getResponse()
	{
		return super.getResponse();
	}

	public void resetBuffer()
	{
		super.resetBuffer();
	}

	public void setLocale( Locale locale )
	{
		super.setLocale( locale );
	}

	public void setResponse( ServletResponse response )
	{
		super.setResponse( response );
	}

}
