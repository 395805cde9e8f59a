/*
 * Servlet filter base that reads its localization settings in init() and then wraps each HTTP
 * response in a LocalizationResponse. Most settings come from filter init parameters first, then
 * from i18n.-prefixed keys in xmlsp.properties. doFilter() passes the wrapped response down the
 * chain and calls finish() on it afterwards. The getters expose the encodings, resource type,
 * locale and cache to the rest of the package. Subclasses supply the ILocalizationEngine through
 * createEngine().
 */
package com.norrinex.xmlsp.i18n;

import com.norrinex.xmlsp.CachedProperties;
import com.norrinex.xmlsp.XmlspProperties;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for filters that perform localization.
 */
public abstract class LocalizationFilter implements Filter
{
  private static final boolean DEBUG = false;

  /**
   * Name of XmlspProperties file
   */
  private static final String XMLSP_PROPERTIES = "xmlsp.properties";

  /**
   * Prefix for XmlspProperties
   */
  private static final String XMLSP_PROP_PREFIX = "i18n.";

  /**
   * Param names
   */
  private static final String PARAM_CACHE_ENABLED         = "cache-enabled";

  /**
   * Only dictionary-extension, buffer-size and content-type are read from filter init parameters
   * alone. Every other name here goes through getStringProperty and can also come from
   * xmlsp.properties.
   */
  private static final String PARAM_DICTIONARY_EXTENSION  = "dictionary-extension";
  private static final String PARAM_BUFFER_SIZE           = "buffer-size";
  private static final String PARAM_SYSTEM_ENCODING       = "system-encoding";
  private static final String PARAM_JAVA_ENCODING         = "java-encoding";
  private static final String PARAM_JAVA_NEUTRAL_ENCODING = "java-neutral-encoding";
  private static final String PARAM_HTTP_ENCODING         = "http-encoding";
  private static final String PARAM_XML_ENCODING          = "xml-encoding";
  private static final String PARAM_RESPONSE_ENCODING     = "response-encoding";
  private static final String PARAM_RESOURCE_TYPE         = "resource-type";
  private static final String PARAM_SYSTEM_LOCALE         = "system-locale";
  private static final String PARAM_SKIP_NEUTRAL_REENCODING = "skip-neutral-reencoding";
  private static final String PARAM_CONTENT_TYPE          = "content-type";
  
  /**
   * The resource-type values "resourceBundle" and "properties" map to these two codes in init().
   */
  private static final int RESOURCE_BUNDLE  = 1;
  private static final int RESOURCE_PROPERTIES = 2;
  
  /**
   * Fields are written in init() and read on request threads, which is why they are volatile. All
   * encodings default to ISO-8859-1 until init() overrides them.
   */
  private volatile FilterConfig m_config = null;
  private volatile boolean m_filterEnabled = true;
  private volatile boolean m_cacheEnabled = true; 
  /**
   * Holds 65536 bytes unless buffer-size is given. A non-numeric value makes init() fail.
   */
  private volatile int m_bufferSize = 64 * 1024;
  private volatile String m_dictionaryExtension = "properties";
  private volatile String m_sysEncoding = "ISO-8859-1";
  private volatile String m_javaEncoding = "ISO-8859-1";
  private volatile String m_javaNeutralEncoding = "ISO-8859-1";
  private volatile String m_httpEncoding = "ISO-8859-1";
  private volatile String m_xmlEncoding = "ISO-8859-1";
  private volatile String m_responseEncoding = "ISO-8859-1";
  private volatile int m_resType = RESOURCE_BUNDLE;
  /**
   * Captured when the filter instance is created, before any system-locale setting replaces it.
   */
  private volatile Locale m_sysLocale = Locale.getDefault();
  private volatile boolean m_skipNeutralReenc = false;
  /**
   * While null, doFilter() leaves the wrapped response's content type alone.
   */
  protected volatile String m_contentType = null;
  
  /**
   * Created even when caching is off; getCache() hides it in that case.
   */
  private LocalizationCache m_cache = new LocalizationCache();

  protected abstract ILocalizationEngine createEngine();

	int getBufferSize()
	{
		return m_bufferSize;
	}

	/**
	 * Get boolean property.
	 */
	private boolean getBooleanProperty(String propName, boolean defVal)
	{
		// An empty default means an absent setting returns defVal. Only the exact strings "true"
		// and "false" count, so "TRUE" or "yes" also fall back to defVal.
		String res = getStringProperty(propName, "");
		if ("true".equals(res))
			return true;
		else if ("false".equals(res))
			return false;

		return defVal;
	}

		
	/**
	 * Return cache if it is enabled or null otherwise.
	 */
	LocalizationCache getCache()
	{
		// Returns null when cache-enabled is false, so callers must check for null.
		return m_cacheEnabled?m_cache:null;
	}

	public final String getContentType()
	{
		return m_contentType;
	}

	final String getDictionaryExtension()
	{
		return m_dictionaryExtension;
	}

	public final String getJavaEncoding()
	{
		return m_javaEncoding;
	}

	public final String getJavaNeutralEncoding()
	{
		return m_javaNeutralEncoding;
	}

	public final String getHttpEncoding()
	{
		return m_httpEncoding;
	}


	public final String getResponseEncoding()
	{
		return m_responseEncoding;
	}

	/**
	 * Get string property.
	 * Property name is built as [XMLSP_PROP_PREFIX][propName].
	 * Try filter init params and then Xmlsp config params (xmlsp.properties)
	 */
	private String getStringProperty(String propName, String defVal)
	{
		// try filter init parameter
		if (m_config != null)
		{
			// An empty init parameter is treated as absent and falls through to the properties
			// file.
			String res = m_config.getInitParameter(propName);
			if (res != null && res.length() > 0)
				return res;
		}

		// try i18n.[propName] from XMLSP_PROPERTIES
		try 
		{
			// The key is the prefix plus the name, for example "i18n.http-encoding". Any error
			// while loading it yields defVal.
			return CachedProperties.get(XMLSP_PROPERTIES, XMLSP_PROP_PREFIX + propName, defVal);
		} 
		catch (Throwable e) 
		{
			return defVal;
		}
	}

	/**
	 * Get current system Locale.
	 */
	public final Locale getSystemLocale()
	{
		return m_sysLocale;
	}

	/**
	 * Get system encoding.
	 */
	public final String _getSystemEncoding()
	{
		return m_sysEncoding;
	}

	public final String getXmlEncoding()
	{
		return m_xmlEncoding;
	}

	/**
	 * Return true if RESOURCE_TYPE uses ResourceBundles.
	 */
	public final boolean isBundleResource()
	{
		// m_resType keeps its previous value when resource-type is neither recognised string.
		return m_resType == RESOURCE_BUNDLE;
	}

	/**
	 * Return true if resources are consolidated.
	 */
	public final boolean isConsolidatedResources()
	{
		// True only when resource.packaging is exactly "consolidated". A null instance or any
		// error gives false.
		try
		{
			Properties prop = XmlspProperties.getInstance();
			if (prop == null)
				return false;
			return new String("consolidated").equals(prop.getProperty("resource.packaging"));
		}
		catch (Throwable err)
		{
			return false;
		}
	}

	/**
	 * Return true if RESOURCE_TYPE uses Properties.
	 */
	public final boolean isPropertiesResource()
	{
		return m_resType == RESOURCE_PROPERTIES;
	}


	public final boolean isSkippedNeutralReencoding()
	{
		return m_skipNeutralReenc;
	}

	/**
	 * Called by a web container to indicate that the Filter instance is being taken out of service.
	 */
	public void destroy()
	{
		// forget config
		m_config = null;

		// clear cache
		m_cache.clear();
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException,ServletException
	{
		// Requests that are not HTTP go down the chain unwrapped.
		if (!m_filterEnabled || !(response instanceof HttpServletResponse) || !(request instanceof HttpServletRequest))
		{
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest httpReq=(HttpServletRequest)request;
		HttpServletResponse httpResp=(HttpServletResponse)response;

		LocalizationResponse locResp = new LocalizationResponse(httpReq, httpResp, this);
		// The content type is set before the chain runs, so downstream code starts with it.
		if (m_contentType != null)
			locResp.setContentType(m_contentType);

		chain.doFilter(request, locResp);
		// Runs only after the chain returns normally. If the chain throws, the exception
		// propagates and finish() is skipped.
		locResp.finish();
	}

	/**
	 * Called by the web container to indicate to a filter that it is being placed into service.
	 */ 
	public void init(FilterConfig _config) throws ServletException
	{
		// Stored first because getStringProperty reads m_config for every lookup below.
		m_config = _config;

		try
		{
			// Cache
			if (m_config != null)
			{
				// Passing the current value as the default keeps caching on when the setting is
				// absent or unrecognised.
				m_cacheEnabled = getBooleanProperty(PARAM_CACHE_ENABLED, m_cacheEnabled);
		
				String dictExt = m_config.getInitParameter(PARAM_DICTIONARY_EXTENSION);
				if (dictExt != null && dictExt.length() > 0)
					m_dictionaryExtension = dictExt;

				// Buffer size
				String bufferSize = m_config.getInitParameter(PARAM_BUFFER_SIZE);
				if (bufferSize != null && bufferSize.length() > 0)
					m_bufferSize = Integer.parseInt(bufferSize);

				// system encoding as default
				String enc = getStringProperty(PARAM_SYSTEM_ENCODING, null);
				// system-encoding seeds every encoding except the Java-neutral one, and the
				// specific settings below then override it. For example, system-encoding=UTF-8
				// with http-encoding=ISO-8859-1 leaves Java, XML and response encodings as UTF-8,
				// HTTP as ISO-8859-1, and Java-neutral at its own value.
				if (enc != null && enc.length() > 0)
				{
					m_sysEncoding = enc;
					m_javaEncoding = enc;
					m_httpEncoding = enc;
					m_xmlEncoding = enc;
          m_responseEncoding = enc;
				}

				// Java encoding
				m_javaEncoding = getStringProperty(PARAM_JAVA_ENCODING, m_javaEncoding);

				// Java Neutral Encoding
				m_javaNeutralEncoding = getStringProperty(PARAM_JAVA_NEUTRAL_ENCODING, m_javaNeutralEncoding);

				// HTTP encoding
				m_httpEncoding = getStringProperty(PARAM_HTTP_ENCODING, m_httpEncoding);

				// Xml encoding
				m_xmlEncoding = getStringProperty(PARAM_XML_ENCODING, m_xmlEncoding);
				
				// Response encoding
				m_responseEncoding = getStringProperty(PARAM_RESPONSE_ENCODING, m_responseEncoding);
				
        // get resource type like "properties" or "resourceBundle" 
				String resType = getStringProperty(PARAM_RESOURCE_TYPE, null);
				// An unrecognised resource type leaves the current type unchanged.
				if (resType != null)
				{
					if (resType.equals("properties"))
						m_resType = RESOURCE_PROPERTIES;
					else if (resType.equals("resourceBundle"))
						m_resType = RESOURCE_BUNDLE;
				}

				// get system Locale as language [ "-" | "_" ] country [ "-" | "_" ] variant
				String locale = getStringProperty(PARAM_SYSTEM_LOCALE, null);
				if (locale != null && locale.length() > 0)
				{
					String lang = "";
					String country = "";
					String var = "";
					// Either separator is accepted. "en_US" gives Locale("en","US",""),
					// "de-DE-POSIX" gives the variant POSIX, and any token past the third is
					// ignored.
					StringTokenizer st = new StringTokenizer(locale, "_-");
					if (st.hasMoreTokens())
						lang = st.nextToken();
					if (st.hasMoreTokens())
						country = st.nextToken();
					if (st.hasMoreTokens())
						var = st.nextToken();
					m_sysLocale = new Locale(lang, country, var);
				}

				// Don't reencode strings read from neutral resources
				// when both encodings matches
				m_skipNeutralReenc = getBooleanProperty(PARAM_SKIP_NEUTRAL_REENCODING, m_skipNeutralReenc);

				// Content type
				String contentType = m_config.getInitParameter(PARAM_CONTENT_TYPE);
				if (contentType != null && contentType.length() > 0)
					m_contentType = contentType;
			}
		}
		catch (Throwable err)
		{
			// Any failure, such as a NumberFormatException from buffer-size, is wrapped so the
			// container sees the filter fail to start.
			throw new ServletException(err);
		}
	}

	/**
	 * Log a message.
	 */
	private void log(String s)
	{
		// The hex hash code in the prefix tells filter instances apart in the log.
		LocalizationUtil.logInternal("LocalizationFilter["+Integer.toHexString(hashCode())+"] "+s);
	}
}
