/*
 * Servlet gateway that extends AdvancedGateway with per-request thread binding, timing output and
 * on-demand loading of service configurations. service binds a Data holder with the gateway,
 * request and response to a thread-local for the length of the call and clears it afterwards. data
 * and instance read that binding, so code reached from the call can find the request without
 * taking it as a parameter. When dynamic services are on, invokeBody loads a per-service XML
 * configuration the first time an unknown service name is seen, guarded by a mutex and a table of
 * names already tried. Responses are written through DfxAMFSerializer and buffered so their length
 * is known.
 */
package org.openamf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openamf.config.ConfigDigester;
import org.openamf.config.OpenAMFConfig;
import org.openamf.config.ServiceConfig;
import org.openamf.io.AMFSerializer;
import org.openamf.io.DfxAMFSerializer;

/**
 * Derived form :  DefaultGateway.java
 *
 * This class support a custom profiler and a hook to hot deploy services at run time.
 *
 * Most methods are overriden to accomodate the new feature.
 */
public final class DfxGateway extends AdvancedGateway {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Apache Commons Logging. */
	protected static Log log = LogFactory.getLog(DefaultGateway.class);

	// --------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------
	/** Internal Flag. */
	private static final boolean DEBUG = true;

	/**
	 * @see flex.messaging.FlexContext
	 */
	public static final class Data {
		/** Gateway. */
		public DfxGateway gateway;
		/** Servlet Request. */
		public HttpServletRequest request;
		/** Servlet Response. */
		public HttpServletResponse response;
		
		/** Constructor. */
		public Data (DfxGateway _gateway, HttpServletRequest _request, HttpServletResponse _response) {
			gateway = _gateway;
			request = _request;
			response = _response;
		}
	}
	/** <tt>true<tt> if we use dynamic services provisioning. <tt>false</tt> otherwise. */
	private volatile boolean m_dynamicSvc;
	/** Path to load the configuration from. */
	private volatile String m_configRoot;
	/** Services hot loaded. */
	private volatile Hashtable m_mapSvc;
	/** Thread local storage. */
	private static ThreadLocal s_tlsData = new ThreadLocal();

	/** Mutex. */
	private volatile Object m_mutex = new Object();
	
	// --------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------
	/** Constructor. */
	public DfxGateway () 
	{
		// Dynamic Services Wired ?
		m_dynamicSvc = false;
		// Config Root
		m_configRoot = "/WEB-INF/openamf";		
	}

	
	//----------------------------------------------------------------------
	public static Data data() {

		// Returns the Data bound by service on this thread, or null when the caller is not inside
		// a service call, because service resets the binding in its finally block.
		return (Data)s_tlsData.get();
	}

	
	//----------------------------------------------------------------------
	public void init() throws ServletException {

		{
			final String OPENAMF_CONFIG_ROOT = "OPENAMF_CONFIG_ROOT";
			final String OPENAMF_DYNAMIC_SERVICES = "OPENAMF_DYNAMIC_SERVICES";
			
			// Allows dynamic deployment
			String s = getInitParameter(OPENAMF_DYNAMIC_SERVICES);
			// Only the value "true", in any letter case, turns on-demand loading on; any other
			// value, or no value, leaves it off.
			if (s != null && s.equalsIgnoreCase("true"))
				m_dynamicSvc = true;
			
			// Config Root
			s = getInitParameter(OPENAMF_CONFIG_ROOT);
			// A missing or empty OPENAMF_CONFIG_ROOT keeps the default root set in the
			// constructor.
			if (s != null && s.length() > 0)
				m_configRoot = s;
				
			if (log.isDebugEnabled())
				log.debug(OPENAMF_DYNAMIC_SERVICES + "=" + m_dynamicSvc);
			if (log.isDebugEnabled())
				log.debug(OPENAMF_CONFIG_ROOT + "=" + m_configRoot);
			
			// The table of tried names is built before super.init runs and is replaced under the
			// same mutex that loadDynamicService holds while reading it.
			synchronized (m_mutex) {
				m_mapSvc = new Hashtable(16384, 1.0f);
			}
		}
		super.init();
	}
	
	/** 
	 * Returns the DfxGateway associated with the current servlet request (may be <tt>null</tt>). 
	 */
	public static DfxGateway instance () {
		// Gives null when no service call is active on this thread.
		Data d = data();
		return d == null ? null : d.gateway;
	}

	
	//----------------------------------------------------------------------
	protected AMFMessage deserializeAMFMessage(HttpServletRequest req) throws IOException {

		Profiler p = null;
		
		// DEBUG is a compile-time true constant, so the profiler is always created here and the
		// later stopAndDump never works on a null.
		if (DEBUG)
			p = new Profiler("deserializeAMFMessage");

		AMFMessage res = super.deserializeAMFMessage(req);
		
		if (DEBUG)
			p.stopAndDump();
		
		return res;
	}
	
	/**
	 * Looks the service up by name in the shared OpenAMFConfig singleton; null means no
	 * configuration has been parsed for it yet.
	 */
	private ServiceConfig getServiceConfig(AMFBody requestBody) {
		OpenAMFConfig config = OpenAMFConfig.getInstance();
		return config.getServiceConfig(requestBody.getServiceName());
	}
	
	//----------------------------------------------------------------------
	protected Object invokeBody (HttpServletRequest req, AMFBody requestBody) {

		if (DEBUG)
			_log("invokeBody(body=" + requestBody + ")");
		
		{
			Profiler p = null;
			
			if (DEBUG)
				p = new Profiler("invokeBody");
	
			// This runs only when dynamic services are on and only for names the config does not
			// know. The call below goes ahead whether or not loading worked, so an unknown service
			// still reaches super.invokeBody.
			if (m_dynamicSvc) {
				ServiceConfig cfg = getServiceConfig(requestBody);
				if (cfg == null)
					loadDynamicService(requestBody.getServiceName());
			}
			
			Object res = super.invokeBody(req, requestBody);
			
			if (DEBUG)
				_log(" invokeBody(body=" + requestBody + ") -> " + res);

			if (DEBUG)
				p.stopAndDump();
			
			return res;
		}
	}
	
	
	//----------------------------------------------------------------------
	public Object invokeBodyBatch (AMFBody requestBody) {

		// Reuses the request that service bound to this thread, so batch callers such as
		// BatchGateway can invoke bodies without holding a request; it has to run inside a service
		// call.
		Data d = data();
		return invokeBody(d.request, requestBody);
	}
	
	
	//----------------------------------------------------------------------
	private void loadDynamicService(String svcName) {
		
		if (log.isDebugEnabled())
			log.debug("loadDynamicService(svcName=" + svcName + ")");
		
		// Null or empty names are ignored before the lock is taken.
		if (svcName == null)
			return;
		if (svcName.length() == 0)
			return;		
		try {
			// The check and the insert happen under one lock, so two threads asking for the same
			// name parse its file only once.
			synchronized (m_mutex) {
				if (m_mapSvc.containsKey(svcName))
					return;
				// The name is recorded before parsing, so a missing or broken file is tried once
				// and not again until init rebuilds the table.
				m_mapSvc.put(svcName, svcName);
			
				// Dots become path separators and ".xml" is added under the config root; with the
				// default root, "a.b.Svc" becomes "/WEB-INF/openamf/a/b/Svc.xml".
				svcName = svcName.replace('.', '/');
				svcName = svcName + ".xml";
				if (m_configRoot != null && m_configRoot.length() > 0) 
					svcName = m_configRoot + "/" + svcName;
				
				if (log.isDebugEnabled()) 
					log.debug("Loading dynamic service configuration: " + svcName);
				
				OpenAMFConfig config = OpenAMFConfig.getInstance();
				
				ConfigDigester configDigester = new ConfigDigester();
				configDigester.setUseContextClassLoader(true);
				InputStream inputStream = getServletContext().getResourceAsStream(svcName);
				// The singleton config is pushed as the digester's root, so the parsed entries are
				// added to the shared configuration instead of a new one.
				configDigester.clear();
				configDigester.push(config);
				configDigester.parse(inputStream);
				
				if (log.isDebugEnabled())
					log.debug("Dynamic service configuration loaded: " + svcName);
			}
		}
		catch (Exception e) {

			// Failures are only logged, and the request carries on to super.invokeBody.
			log.error("Failed loading dynamic config: " + svcName, e);
		}	
	}
	
	
	//----------------------------------------------------------------------
	/**
	 * Read a comma seperated string of config locations to parse 
	 * from the OpenAMF-config init param.
	 */
	protected OpenAMFConfig reloadConfig()	{
		
		OpenAMFConfig config = OpenAMFConfig.getInstance();
		
		ConfigDigester configDigester = new ConfigDigester();
		configDigester.setUseContextClassLoader(true);
		
		//read config param from web.xml
		String configParam = getServletConfig().getInitParameter("OPENAMF_CONFIG");
		//splitup comma separated string
		String[] configLocations = StringUtils.split(configParam, ",\r\n;");
		
		// An exception from any location ends the loop and is only logged, and the config is
		// returned with whatever was parsed before it.
		try	{
			for (int i = 0; i < configLocations.length; i++)	{
				//get filename
				String configLocation = configLocations[i];
				if (configLocation == null || configLocation.length() == 0)
					continue;
				
				// Locations were split on commas, semicolons, CR and LF; each one is trimmed here
				// and blanks are skipped.
				configLocation = StringUtils.trim(configLocation);
				if (configLocation == null || configLocation.length() == 0)
					continue;
				
				InputStream inputStream = getServletContext().getResourceAsStream(configLocation);
				// One digester is reused for every file: clearing it and pushing the singleton
				// each time makes every file add into the same config.
				configDigester.clear();
				configDigester.push(config);
				configDigester.parse(inputStream);
			}
		} catch (Exception e)	{
			log.error("Reload config error", e);
		}
		if (log.isInfoEnabled()) 
			log.info(config);
		
		return config;
	}
	
	
	//----------------------------------------------------------------------
	protected void serializeAMFMessage (HttpServletResponse resp, AMFMessage message) throws IOException {
		
		Profiler p = null;
		
		if (DEBUG)
			p = new Profiler("serializeAMFMessage");
		
		// The message is serialized into memory first, so Content-Length can be set to the exact
		// byte count before anything is written to the response.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// DfxAMFSerializer is used so that ChangeSupport objects get their property filtering and
		// typed class name.
		AMFSerializer serializer = new DfxAMFSerializer(dos);
		serializer.serializeMessage(message);

		resp.setContentType("application/x-amf");
		resp.setContentLength(baos.size());
		ServletOutputStream sos = resp.getOutputStream();
		baos.writeTo(sos);
		sos.flush();

		if (DEBUG)
			p.stopAndDump();
	}
	
	
	//----------------------------------------------------------------------
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// The binding is made before super.service, so every nested call, including FlexContext
		// and invokeBodyBatch, sees this request.
		Data d = new Data(this, req, resp);
		s_tlsData.set(d);
		try {
			if (DEBUG) {
				Profiler p = new Profiler("service");
				super.service(req, resp);
				p.stopAndDump();
			}
			else 
				super.service(req, resp);
		}
		finally  {
			// Cleared in finally, even when service throws, so a pooled thread does not keep an
			// earlier request or response.
			s_tlsData.set(null);
		}
	}

	
	//----------------------------------------------------------------------
	private void _log(Object o) {
		// Writes to standard output instead of the logger, and only while DEBUG is true.
		if (DEBUG)
			System.out.println("[DfxGateway] " + o);
	}
	
}
