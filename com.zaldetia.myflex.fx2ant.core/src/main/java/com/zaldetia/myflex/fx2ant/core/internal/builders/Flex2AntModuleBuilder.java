/*
 * Produces fx2ant-module-build.xml in the project root by applying the XSL file given at
 * construction to flex2ant-master.xml, the metadata file the meta builder writes. Before the
 * transform, getSrcDocument rewrites each non-empty libraryPathEntry path through
 * FlexPathExtractor and drops the entries whose path is empty. setParameters adds MAIN_APP, the
 * main application path without its extension, to the builder properties before the base handling
 * runs.
 */
package com.zaldetia.myflex.fx2ant.core.internal.builders;

import com.zaldetia.myflex.fx2ant.core.internal.Messages;
import com.zaldetia.myflex.misc.FlexPathExtractor;
import com.zaldetia.myflex.misc.xml.XMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLModifier;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.transform.Transformer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Add information specific for Flex2Ant
 */
public class Flex2AntModuleBuilder extends XMLBuilder {

	private static final String DESTINATION_FILE_NAME = "fx2ant-module-build.xml";
	private IProject project;
	private final String xslFileName;

	/**
	 * Constructor, initializing target Builder
	 * 
	 * @param project
	 *            Current project
	 * @param xslFileName
	 *            Source XSL transformation file name
	 */
 
	public Flex2AntModuleBuilder(IProject project, String xslFileName) {
		this.project = project;
		this.xslFileName = xslFileName;
	}

	@Override
	public IPath getDestFile() {
		return new Path(project.getLocation().toString() + '/'
				+ getDestFileName());
	}

	/*
	 * @see
	 * com.zaldetia.myflex.misc.xml.XMLBuilder#getDestFileName()
	 */
	protected String getDestFileName(){
		return DESTINATION_FILE_NAME;
	}

	/*
	 * @see
	 * com.zaldetia.myflex.misc.xml.XMLBuilder#getXSLFileName()
	 */
	@Override
	protected String getXSLFileName() throws IOException, CoreException {
		return xslFileName;
	}

	/*
	 * @see
	 * com.zaldetia.myflex.misc.xml.XMLBuilder#getXSLFileUrl()
	 */
	@Override
	protected URL getXSLFileUrl() throws IOException, CoreException {
		// The XSL name is a plain filesystem path, turned into a file URL with an empty host.
		return new URL("file", "", getXSLFileName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * @see
	 * com.zaldetia.myflex.misc.xml.XMLBuilder#getXmlFile()
	 */
	@Override
	protected File getXmlFile() throws IOException, CoreException {
		// Reads the master file produced by Flex2AntMetaXMLBuilder, so that builder must have run
		// for this project first.
		IFile file = project.getFile("flex2ant-master.xml"); //$NON-NLS-1$
		 
		if (file == null) {
			IStatus status = new Status(IStatus.ERROR, "com.zaldetia.myflex.fx2ant.core", //$NON-NLS-1$
					0, Messages.Builders_errorBadProjectType, null);
			throw new CoreException(status);
		} else
			return file.getLocation().toFile();
	}

	@Override
	public Document getSrcDocument() throws SAXException, IOException,
	CoreException {

		Document result = super.getSrcDocument();

		// Entries are found by tag name anywhere in the merged document.
		NodeList pathEntries = result.getElementsByTagName("libraryPathEntry");

		Collection<Node> emptyPaths = new ArrayList<Node>(2);
 
		// Removal waits until the scan ends because getElementsByTagName returns a live NodeList;
		// removing during the loop would shift the indices and skip the entry after each removed
		// one.
		adjustLibraryPathEntries(pathEntries, emptyPaths);

		// Get rid of entries with empty paths
		for (Iterator<Node> iterator = emptyPaths.iterator(); iterator.hasNext();) {
			Element pathElement = (Element) iterator.next();
			pathElement.getParentNode().removeChild(pathElement);
		}

		return result;
	}

	// Rewrites non-empty library paths and collects entries with an empty path:
	//    <libraryPathEntry kind="2" path=""/>

	private void adjustLibraryPathEntries(NodeList pathEntries,
			Collection<Node> emptyPaths) throws CoreException {

		// Non-empty paths are rewritten in place; empty ones are only recorded here, so the list
		// stays unchanged while it is walked.
		for (int index = 0; index < pathEntries.getLength(); index++) {

			Element pathEntry = (Element) pathEntries.item(index);
			String value = XMLModifier.getAttrValue(pathEntry, "path");
			if (value.length() > 0) { // non-empty reference, need to adjust this path
				
				value = (new FlexPathExtractor(null)).updatePath(value);
				pathEntry.setAttribute("path", value);
				
			} else  { // empty path - to be removed
				emptyPaths.add(pathEntry); 
			}
		}
	}
	/*
	 * @see
	 * com.zaldetia.myflex.misc.xml.XMLBuilder#setParameters(org.w3c.dom.Document, javax.xml.transform.Transformer)
	 */
	@Override
	protected void setParameters(Document doc, Transformer transformer)
			throws IOException {

		try {

			String mainApplicationPath = XMLBuilder.getValue(doc,
					"actionScriptProperties", "mainApplicationPath");
			// Example: a main application path of src/Main.mxml gives MAIN_APP the value src/Main.
			getProperties().put(
					"MAIN_APP", new Path(mainApplicationPath).removeFileExtension().toString());

			super.setParameters(doc, transformer);
			
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException("Internal error: " + ex.getMessage());
		}

	}
}
