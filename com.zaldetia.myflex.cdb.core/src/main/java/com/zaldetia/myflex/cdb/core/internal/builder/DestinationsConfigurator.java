/*
 * Keeps the destination-include entries of a Flex configuration file under WEB-INF/flex in step
 * with the XML files found under WEB-INF/flex/daoflex/<configName>. configure builds an in-memory
 * document holding one include per XML file found recursively. It then removes every existing
 * include whose file-path starts with daoflex/<configName>/ and adds the freshly built includes,
 * so entries for deleted files disappear. Any exception is logged to the plug-in log and is not
 * rethrown.
 */
package com.zaldetia.myflex.cdb.core.internal.builder;

import com.zaldetia.myflex.cdb.core.internal.Activator;
import com.zaldetia.myflex.misc.xml.XMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLModifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DestinationsConfigurator {

	public static final String REMOTING_CONFIG = "remoting-config";
	/**datamanagement configuration fileNames */
	public static final String DS_CONFIG = "data-management-config";

	/**
	 * Search daoflex configs and modify the flex configuration file to include them.
	 * @param deployFolder
	 * @param configName remoting-config or data-management-config
	 */
	public static void configure(final File deployFolder, final String configName) {
		try {
			final Document doc = createConfigDoc(deployFolder, configName);
			if (doc == null) {
				return;
			}
			final File file = new File(deployFolder, "WEB-INF/flex/" + configName + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			DaoflexCfgRemover remover = new DaoflexCfgRemover(file, "daoflex/" + configName + "/"); //$NON-NLS-1$ //$NON-NLS-2$
			// Removal must run before addition; in the reverse order the prefix match would also
			// strip the includes just added.
			remover.modify(XMLModifier.REMOVE_OP_TYPE);
			new DaoflexCfgModifier(file, doc).modify(XMLModifier.ADD_OP_TYPE);
		} catch (Exception e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zaldetia.myflex.cdb.core", 0, "Configuration is failed", e)); //$NON-NLS-1$
		}
	}

	private static Document createConfigDoc(File deployFolder, String configName) throws IOException, SAXException {
		// The tags are wrapped in a root element so the text still parses when no files are found.
		// For example, daoflex/remoting-config/a.xml and daoflex/remoting-config/sub/b.xml yield a
		// root with file-path values daoflex/remoting-config/a.xml and
		// daoflex/remoting-config/sub/b.xml.
		StringBuffer data = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n"); //$NON-NLS-1$
		File srcDir = new File(deployFolder, "/WEB-INF/flex/daoflex/" + configName);  //$NON-NLS-1$
		if (srcDir.exists()) {
			createIncludeTag(data, configName, srcDir);
		}
		data.append("</root>"); //$NON-NLS-1$
		DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(data.toString().getBytes()));
	}

	/**
	 * Recurses through directories, appending each entry name to configName, so configName carries
	 * the path relative to daoflex. Empty or unlistable directories add nothing, and only files
	 * whose name ends in .xml, in any letter case, produce a tag.
	 */
	private static void createIncludeTag(StringBuffer result, String configName, File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				return;
			}
			for (int index = 0; index < files.length; index++) {
				String name = files[index].getName();
				createIncludeTag(result, configName + "/" + name, files[index]); //$NON-NLS-1$
			}
			return;
		}
		if (!file.getName().toLowerCase().endsWith(".xml")) { //$NON-NLS-1$
			return;
		}
		result.append("<destination-include file-path=\"daoflex/") //$NON-NLS-1$
			  .append(configName).append("\"/>\n"); //$NON-NLS-1$
	}


	static class DaoflexCfgModifier extends XMLModifier {
		public DaoflexCfgModifier(File file, Document doc) {
			super(file, "service", "destination-include", doc, "destination-include"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		/**
		 * Two include elements count as equal when their file-path attribute values are identical.
		 */
		protected boolean equalsElement(Node node1, Node node2) {
			Node node1FilePath = node1.getAttributes().getNamedItem("file-path");   //$NON-NLS-1$
            Node node2FilePath = node2.getAttributes().getNamedItem("file-path");   //$NON-NLS-1$
			return node1FilePath.getNodeValue().equals(node2FilePath.getNodeValue());
		}
	}

	static class DaoflexCfgRemover extends XMLModifier {
		String filePathPrefix;
		public DaoflexCfgRemover(File file, String filePathPrefix) {
			super(file, "service", "destination-include", null); //$NON-NLS-1$ //$NON-NLS-2$
			getValues().add(null);
			this.filePathPrefix = filePathPrefix;
		}
		/**
		 * Only node1 is examined: any include whose file-path begins with the prefix matches,
		 * including files in subfolders.
		 */
		protected boolean equalsElement(Node node1, Node node2) {
			Node node1FilePath = node1.getAttributes().getNamedItem("file-path");  //$NON-NLS-1$
			return node1FilePath.getNodeValue().startsWith(filePathPrefix);
		}
	}

}
