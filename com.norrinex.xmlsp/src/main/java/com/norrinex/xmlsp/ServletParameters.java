package com.norrinex.xmlsp;

import com.norrinex.xmlsp.i18n.LocalizationUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServletParameters {
	
	Logger logger = Logger.getLogger(ServletParameters.class); 


	/**
	 * One factory is shared, but nodeToXml creates a new Transformer on every call.
	 */
	private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();
	/**
	 * Built with the no-argument constructor, so _doc, _req and _session stay null; these
	 * overrides keep callers from reaching them.
	 */
	public static final ServletParameters EMPTY = new ServletParameters() {

		@Override
		public String get(String name) {
			return "";
		}

		@Override
		public Object getAttribute(String name) {
			return null;
		}

		@Override
		public String toString() {
			return "<empty />";
		}
	};

	public ServletParameters(HttpServletRequest req, ServletContext sc) {
		this(req);
	}

	public ServletParameters(HttpServletRequest req) {
		_req = req;
		// Creates a session when none exists, so get() and getAttribute() always have one in this
		// path.
		_session = _req.getSession(true);

		// store something that a JDBC service can use to determine the client locale
		Locale clientLocale = LocalizationUtil.getSystemLocale();
		// A configured system locale takes precedence over the request's locale.
		if (clientLocale == null) { // if there is no system locale specified
			clientLocale = req.getLocale();
		}
		_session.setAttribute("clientLocale", clientLocale);

		String contextXML = req.getParameter("contextXML");

		parseContextXML(contextXML, req);
	}

	/**
	 * This method resposible for creating _doc and should be invoked only once in constructor 
	 * @param contextXML the context XML, or null to read it from the request body
	 * @param req the request whose body is read when contextXML is null
	 */
	private void parseContextXML(String contextXML, HttpServletRequest req) {
		DOMParser parser = new DOMParser();
		try {
			// refuse a document type declaration and do not resolve external entities or DTDs from the supplied XML
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputSource is = null;
			// With the String constructor req is null, so a null contextXML fails here and falls
			// through to the default context.
			if (contextXML != null) {
				is = new InputSource(new StringReader(contextXML));
			} else {
				is = new InputSource(req.getInputStream());
				String enc = LocalizationUtil.getTransportEncoding();
				if (enc != null) {
					is.setEncoding(enc);
				}
			}
			parser.parse(is);
		} catch (Exception e) {
			// Any parse failure, including an unreadable body, leaves an empty context element
			// instead of an exception.
			logger.debug("Invalid context supplied: " + contextXML + "\n" + "Default (\"<context/>\") is assumed.", e);
			InputSource is = new InputSource(new StringReader("<context></context>"));
			try {
				parser.parse(is);
			} catch (Exception oe) {
				logger.error(oe);
			}
		}
		// After a failed fallback parse this is whatever the parser kept, possibly not a full
		// document.
		_doc = parser.getDocument();
	}

	private ServletParameters() {

	}

	public ServletParameters(String contextXML) {
		parseContextXML(contextXML, null);
	}

	public ServletParameters(Document _doc) {
		this._doc = _doc;
	}

	public HttpServletRequest getServletRequest() {
		return _req;
	}

	public Document getDocument() {
		return _doc;
	}

	public ServletContext getServletContext() {
		return null;
	}

	/**
	 * The first matching element anywhere in the document wins. An empty or missing value falls
	 * back to the session attribute, e.g. <context><a/></context> with session a=5 gives "5".
	 */
	public String get(String name) {
		String result = getParameter(_doc, name);
		if (result.equals("") && _session != null) {
			Object obj = _session.getAttribute(name);
			if (obj != null) {
				result = obj.toString();
			}
		}
		return result;
	}

	public Object getAttribute(String name) {
		Object obj = _req.getAttribute(name);
		if (obj == null) {
			obj = _session.getAttribute(name);
		}
		return obj;
	}

	public Node getNode(String name) {
		if (_doc == null) {
			return null;
		}

		/**
		 * We must use the document element here since context XML now allows for both contextInfo and procedure fragment within the same XML.
		 */
		NodeList list = _doc.getDocumentElement().getElementsByTagName(name);
		if (list == null) {
			return null;
		}

		if (list.getLength() == 0) {
			return null;
		}

		// Only the first match in document order is returned.
		return list.item(0);
	}

	/**
	 * Does nothing unless a Detail element exists. The name is searched in the whole document, but
	 * new elements are appended under the first Detail.
	 */
	private void put(String name, String value) {
		NodeList nodeList = _doc.getElementsByTagName("Detail");

		if (nodeList.getLength() > 0) {
			Node detailNode = nodeList.item(0);
			NodeList pnl = _doc.getElementsByTagName(name);
			if (pnl.getLength() == 0) { // create a new element if the element
				// does not exist
				Node parm = _doc.createElement(name);
				Node parmText = _doc.createTextNode(value);
				parm.appendChild(parmText);
				detailNode.appendChild(parm);
			} else { // change the existing value
				Node parm = pnl.item(0);
				if (parm.getChildNodes().getLength() == 0) {
					Node parmText = _doc.createTextNode(value);
					parm.appendChild(parmText);
				} // get the text
				Node parmText = parm.getChildNodes().item(0);
				parmText.setNodeValue(value);
			}
		}
	}

	/**
	 * Reads only the first child node, so <a>x<b/></a> gives "x".
	 */
	private static String getParameter(Document doc, String name) {
		String value = "";
		NodeList nodeList = doc.getElementsByTagName(name);

		if (nodeList.getLength() > 0) { // as value can be empty, do null check
			// first

			if (nodeList.item(0).getChildNodes().getLength() > 0) { // get the
				// value

				value = nodeList.item(0).getChildNodes().item(0).getNodeValue();
			} else {
				return ""; // return an empty string
			}
		}
		return value;
	}

	private static String getParameter(HttpServletRequest req, String psName) {
		String value = req.getParameter(psName); // get the value of the parameter
		if (value == null) { // if it's null then mark as empty string
			value = "";
		}

		// These literal strings count as no value.
		if (value.equals("undefined") || value.equals("empty")) {
			value = "";
		}

		return value;
	}

	private String getContextName(String spName, String functionName) {
		return spName;
	}

	@Override
	public String toString() {
		String result = null;
		try {
			result = getXML();
		} catch (Exception e) {
			logger.error("Failed building string", e);
			result = "<context/>";
		}
		return result;
	}

	public String getXML() throws TransformerException {
		return nodeToXml(_doc);
	}

	public static String nodeToXml(Node node) throws TransformerException {
		StringWriter sw = new StringWriter();
		Transformer transformer = transformerFactory.newTransformer();
		// Leaves out the XML declaration so the output starts at the root element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}

	/**
	 * Output parameters are not processed; this method does nothing.
	 * 
	 * @param o ignored
	 * @throws Exception never thrown
	 */
	public void processOutParameters(Object o) throws Exception {
	}

	public static final String unescape(String s) {
		// Decodes with the platform default charset, so "a+b%21" gives "a b!".
		return URLDecoder.decode(s);
	}

	private Document _doc = null;
	private HttpServletRequest _req; /* remembers servlet request */
	private HttpSession _session; /* marks accessed session for touch */
}
