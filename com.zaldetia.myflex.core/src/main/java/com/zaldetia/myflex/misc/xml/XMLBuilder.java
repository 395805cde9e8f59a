/*
 * Produces an output file by running an XSLT stylesheet, or an identity copy when none is given,
 * over a source DOM. Subclasses supply the destination path and either an XML string or an XML
 * file, and may name a stylesheet inside the plugin bundle. build ties these together, passes the
 * stored properties as stylesheet parameters, and wraps I/O, parse and transform errors into a
 * core exception. newDocumentBuilder is also used by the XML modifiers.
 */
package com.zaldetia.myflex.misc.xml;

import com.zaldetia.myflex.common.internal.Activator;
import com.zaldetia.myflex.common.internal.Messages;
import com.zaldetia.myflex.core.CoreCodes;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.core.MyFlexRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class XMLBuilder {
	
	/**
	 * Shared by every builder and by XMLModifier for writing documents back to disk.
	 */
	public static TransformerFactory TRANSFORMERS_FACTORY = TransformerFactory.newInstance();
	private static DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
	
	public static DocumentBuilder newDocumentBuilder() {
		DocumentBuilder builder;
		try {
			builder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// A parser configuration failure is rethrown unchecked with a core error code, so
			// callers need not declare it.
			throw new MyFlexRuntimeException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_XML_BUILDER_PARSER_CFG, 
					"DOM model builder cannot be created because of serious configuration error of XML parser.", e); 
		}
		// external entities are resolved to empty content
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				return new InputSource(new StringReader("")); 
				}
		});
		return builder;
	}
	/**
	 * Each entry becomes an XSLT parameter in setParameters; subclasses fill it through
	 * getProperties, and keys must be strings or the cast there fails.
	 */
	private Properties properties = new Properties();
	
	public abstract IPath getDestFile() throws CoreException;
	protected String getXSLFileName() throws IOException, CoreException {
		return null;
	}
	
	protected Plugin getPlugin() {
		return Activator.getDefault();
	}
	
	/**
	 * Resolves the stylesheet name as an entry of the plugin bundle to a URL the transformer can
	 * load; with no name there is no stylesheet.
	 */
	protected URL getXSLFileUrl() throws IOException, CoreException {
		String xslFileName = getXSLFileName();
		if(xslFileName == null) return null;
		Bundle bundle = getPlugin().getBundle();
		return FileLocator.resolve(bundle.getEntry(xslFileName));
	}
	
	protected String getXmlData() throws IOException, CoreException {
		return null;
	}
	
	protected File getXmlFile() throws IOException, CoreException {
		return null;
	}
	
	protected void setParameters(Document doc, Transformer transformer) throws IOException, CoreException {
		Set<Map.Entry<Object, Object>> entries = properties.entrySet();
		Iterator<Map.Entry<Object, Object>> it = entries.iterator();
		while(it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			// Values are passed as stored, so the stylesheet sees whatever objects a subclass put
			// into the properties.
			transformer.setParameter((String)entry.getKey(), entry.getValue());
		}
	}
	
	protected Properties getProperties() {
		return properties;
	}
	
	/**
	 * An XML string takes precedence over an XML file; if a subclass supplies neither, an
	 * unchecked exception is thrown.
	 */
	public Document getSrcDocument() throws SAXException, IOException, CoreException {
		DocumentBuilder builder = newDocumentBuilder();
		String data = getXmlData();
		if(data != null) {
			return builder.parse(new InputSource(new StringReader(data)));
		} 
		File file = getXmlFile();
		if(file != null) {
			return builder.parse(file);
		}
		throw new RuntimeException(Messages.XMLBuilder_errorUndefXML);
	}
	
	/**
	 * The transformer and source document are prepared before the destination is opened, so a
	 * stylesheet or parse error leaves any existing output file untouched.
	 */
	public void build(IProgressMonitor monitor) throws CoreException {
		OutputStream os = null;
		try {
			Transformer transformer = getTransformer();
			Document doc = getSrcDocument();
			setParameters(doc, transformer);
			
			File file = getDestFile().toFile();
			// Missing parent directories are created so the stream can open a path in a new
			// folder.
			file.getParentFile().mkdirs();
			os = new FileOutputStream(file);
			transformer.transform(new DOMSource(doc), new StreamResult(os));
		} catch (IOException e) {
			throw new MyFlexException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_XML_BUILDER,
					"I/O error while building " + getDestFile(), e);
		} catch (TransformerException e) {
			throw new MyFlexException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_XML_BUILDER,
					"XSLT transformation error while building " + getDestFile(), e);
		} catch (SAXException e) {
			throw new MyFlexException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_XML_BUILDER,
					"SAX parsing error while building " + getDestFile(), e);
		} finally {
			// Closing is best-effort: any failure here, including a stream that was never opened,
			// is swallowed so the exception already in flight propagates.
			try{ 
				os.close();
			} catch(Exception e) {
			}
		}
	}
	
	protected Transformer getTransformer() throws IOException, CoreException, TransformerException {
		URL fileUrl = getXSLFileUrl();
		// With no stylesheet, an identity transformer copies the DOM to the file unchanged.
		if(fileUrl == null) return TRANSFORMERS_FACTORY.newTransformer();
		StreamSource source = new StreamSource(fileUrl.toString());
		// The stylesheet is compiled anew on every call.
		Templates templates = TRANSFORMERS_FACTORY.newTemplates(source);
		return templates.newTransformer();
	}
	
	/**
	 * Reads an attribute from the first element with the given tag. The document must contain such
	 * an element, and a missing attribute yields null.
	 */
	public static String getValue(Document doc, String tag, String attrName) {
		NamedNodeMap attrs = doc.getElementsByTagName(tag).item(0).getAttributes();
		Node attr = attrs.getNamedItem(attrName);
		return (attr == null)? null : attr.getNodeValue();
	}
}
