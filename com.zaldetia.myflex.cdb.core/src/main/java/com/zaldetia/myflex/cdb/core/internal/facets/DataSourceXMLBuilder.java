/*
 * Produces a data-source configuration file by applying an XSL template to an XML document built
 * from connection data. getXmlData emits one datasource element per connection, carrying name,
 * driver, url, user and password attributes. The other overrides supply the template URL, the
 * absolute output path and the plug-in to the XMLBuilder base class.
 */
package com.zaldetia.myflex.cdb.core.internal.facets;

import com.zaldetia.myflex.cdb.core.DatabaseConnectionData;
import com.zaldetia.myflex.cdb.core.internal.Activator;
import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;

final class DataSourceXMLBuilder extends XMLBuilder {
	
    private final File template;
    private final File destinationFile;
    private final DatabaseConnectionData[] connectionData;

	public DataSourceXMLBuilder(final File template, File destinationFile, DatabaseConnectionData[] connectionData) {
    	this.template = template;
    	this.destinationFile = destinationFile;
    	this.connectionData = connectionData;
    }
	
    @Override
	protected URL getXSLFileUrl() throws IOException {
		return template.toURI().toURL();
	}

	@Override
	protected String getXmlData() throws IOException {
		StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		result.append("<daoflex-properties>"); //$NON-NLS-1$
		// connectionData must not be null; an empty array yields an empty daoflex-properties
		// element.
		for (DatabaseConnectionData data : connectionData) {
			result.append("<datasource ");  //$NON-NLS-1$
			result.append(" name=\"").append(escapeAttribute(data.getDataSource())).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
			result.append(" driver=\"").append(escapeAttribute(data.getDriver())).append("\"");   //$NON-NLS-1$ //$NON-NLS-2$
			result.append(" url=\"").append(escapeAttribute(data.getUrl())).append("\"");         //$NON-NLS-1$ //$NON-NLS-2$
			result.append(" user=\"").append(escapeAttribute(data.getUser())).append("\"");       //$NON-NLS-1$ //$NON-NLS-2$
			result.append(" password=\"").append(escapeAttribute(data.getPassword())).append("\"");  //$NON-NLS-1$ //$NON-NLS-2$
			result.append(" />");  //$NON-NLS-1$
		}
		result.append("</daoflex-properties>"); //$NON-NLS-1$
		return result.toString();
	}

	/**
	 * The ampersand is replaced first so that entities added by later replacements are not escaped
	 * again. For example, a"b&<c becomes a&quot;b&amp;&lt;c. A null value is returned as null.
	 */
	private static String escapeAttribute(final String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	@Override
	public IPath getDestFile() {
		return new Path(destinationFile.getAbsolutePath());
	}
	@Override
	protected Plugin getPlugin() {
		return Activator.getDefault();
	}
}
