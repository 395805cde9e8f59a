/*
 * Runs a caller-chosen XSL template over the project's flex2ant-master.xml and writes the result
 * to a caller-named file in the project root. Before transforming, getSrcDocument cleans the
 * parsed DOM. A libraryPathEntry with a non-empty path has that path rewritten by
 * FlexPathExtractor, and one with an empty path is removed. One variables element per path
 * variable is then added under the first compiler element. setParameters adds MAIN_APP before
 * delegating, and subclasses extend it with their own properties first.
 */
package com.zaldetia.myflex.fx2ant.core.internal.builders;

import com.zaldetia.myflex.fx2ant.core.internal.Messages;
import com.zaldetia.myflex.misc.FlexPathExtractor;
import com.zaldetia.myflex.misc.PathUtil;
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

public class Flex2AntXMLBuilder extends XMLBuilder {
	
	/**
	 * A file-system path to the template, which getXSLFileUrl turns into a file URL.
	 */
	private final String xslFileName;
	private final String destinationFileName;
	private IProject project;
	
	/**
	 * destFile is only a file name; getDestFile places it under the project location.
	 */
	public Flex2AntXMLBuilder(IProject project, String xslFileName, String destFile) {
		this.project = project;
		this.xslFileName = xslFileName;
		this.destinationFileName = destFile;
	}
	
	@Override
	public IPath getDestFile() {
		// Goes through getDestFileName so a subclass can change the name without changing the
		// folder.
		return new Path(project.getLocation().toString() + "/" + getDestFileName());
	}
	
	protected String getDestFileName() {
		return destinationFileName;
	}
	
	protected String getXSLFileName() throws IOException, CoreException {
		return xslFileName;
	}

	protected URL getXSLFileUrl() throws IOException, CoreException {
		// With the file protocol and an empty host, /tmp/build.xsl becomes the URL
		// file:/tmp/build.xsl.
		return new URL("file", "", getXSLFileName());
	}
	
	protected File getXmlFile() throws IOException, CoreException {
	
		IFile file = project.getFile("flex2ant-master.xml");
		if (file == null){
	    	IStatus status = new Status(
	    	        IStatus.ERROR,
	    	        "com.zaldetia.myflex.fx2ant.core",
	    	 		0,
	    	        Messages.Builders_errorBadProjectType,
	    	        null);

	    	throw new CoreException(status);
		}
		return file.getLocation().toFile();
	}
	
	@Override
	public Document getSrcDocument() throws SAXException, IOException, CoreException{

		// The base class parses the master file; the edits below change only this in-memory DOM,
		// never the file on disk.
		Document srcDoc = super.getSrcDocument();

		// Preprocess xml as DOM
	    // remove libraryPathEntry without path
		NodeList libPathNodes = srcDoc.getElementsByTagName("libraryPathEntry");
		// The size of 2 is only the starting capacity; the list grows with the number of empty
		// entries.
		Collection<Node> emptyPathNodes = new ArrayList<Node>(2);
		
		adjustLibraryPathEntries(libPathNodes, emptyPathNodes);

		// Remove empty libPathEntries
		Iterator<Node> it = emptyPathNodes.iterator();
		// Each collected element is detached from whatever parent it had, so its siblings stay in
		// place.
		while (it.hasNext()){
			Element ndElement = (Element)it.next();
			ndElement.getParentNode().removeChild(ndElement);
		}
		
		// Variables are added after the cleanup, so the edits to library entries cannot affect
		// them.
		addVariable(srcDoc);
		return srcDoc;
	}
	
	/**
	 * Adds a <variables name="" value=""/> element under the compiler element for each path variable
	 * @param srcDoc
	 */
	protected void addVariable(Document srcDoc) {
		
		Node ndCompiler = srcDoc.getElementsByTagName("compiler").item(0);
		
		PathUtil flexPath = new PathUtil();
		String[] names = flexPath.getVariableNames();
		for (int i=0; i<names.length; i++){
			Element ndVar = srcDoc.createElement("variables");
			ndCompiler.appendChild(ndVar);
			
			String name = names[i];
			
			ndVar.setAttribute("name", name);
			ndVar.setAttribute("value", flexPath.getPath(name).toString());
		}
		
	}	
	
	/**
	 * Fills emptyPathNodes as a side effect; the caller removes those nodes afterwards.
	 */
	private void adjustLibraryPathEntries(NodeList libPathNodes, Collection<Node> emptyPathNodes) throws CoreException{
		
		for (int i=0; i<libPathNodes.getLength(); i++){
			Element ndElement = (Element)libPathNodes.item(i);
			
			String oldPath = XMLModifier.getAttrValue(ndElement, "path");
			
			if (oldPath.length() > 0){
				// A new extractor is made for each entry, and the rewritten path replaces the old
				// attribute value in place.
				String newPath = new FlexPathExtractor(null).updatePath(oldPath);
				ndElement.setAttribute("path", newPath);
			}
			else {
				// Removed later, as removing now would disturb iteration over the live node list
				emptyPathNodes.add(ndElement);
			}
		}
		
	}
	
	
	
	@Override
	protected void setParameters(Document doc, Transformer transformer) throws IOException {
		
		try {
			String mainApplicationPath = getValue(doc, "actionScriptProperties", "mainApplicationPath");
			// For example, a main application path of src/Main.mxml is stored as MAIN_APP
			// src/Main.
			getProperties().put("MAIN_APP", new Path(mainApplicationPath).removeFileExtension().toString());
	
			super.setParameters(doc, transformer);
		}
		catch (IOException exc){
			throw exc;
		}
		catch (Exception exc){
			// Errors other than IOException are turned into an unchecked exception that keeps only
			// the message.
			throw new RuntimeException("Internal error: " + exc.getMessage());
		}
	}
}
