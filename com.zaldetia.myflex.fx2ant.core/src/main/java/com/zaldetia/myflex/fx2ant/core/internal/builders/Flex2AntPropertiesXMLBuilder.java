/*
 * Turns the project's flex2ant-master.xml into a flex2ant-build.properties file in the project
 * root, using the plugin's builder-properties.xsl template. getSrcDocument parses the master file
 * and adds one variables element per path variable under its first compiler element. setParameters
 * reads the project's Flex SDK location and the master file's main application path, and stores
 * them as FLEX_SDK and MAIN_APP in the inherited properties before delegating to the superclass.
 */
package com.zaldetia.myflex.fx2ant.core.internal.builders;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProjectSettings;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;
import com.zaldetia.myflex.fx2ant.core.internal.Activator;
import com.zaldetia.myflex.fx2ant.core.internal.Messages;
import com.zaldetia.myflex.misc.PathUtil;
import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.Transformer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds flex2ant-build.properties file
 *
 */
public class Flex2AntPropertiesXMLBuilder extends XMLBuilder {

	private static final String DESTINATION_FILE_NAME = "flex2ant-build.properties";
	private IProject project;

	public Flex2AntPropertiesXMLBuilder(IProject project) {
		this.project = project;
	}
	
	@Override
	public IPath getDestFile() {
		// The path is joined as a string, so a project at /ws/app gives
		// /ws/app/flex2ant-build.properties.
		return new Path(project.getLocation().toString() + "/" + getDestFileName());
	}

	protected String getDestFileName() {
		return DESTINATION_FILE_NAME;
	}

	protected String getXSLFileName() throws IOException, CoreException {
		// The leading slash makes the template path absolute within the plugin returned by
		// getPlugin.
		return "/templates/builder-properties.xsl";
	}
	
	protected Plugin getPlugin() {
		return Activator.getDefault();
	}
	
	@Override
	protected void setParameters(Document doc, Transformer transformer) throws IOException {
		
		// The SDK is looked up through the IDE's project model, not through the master XML, so
		// FLEX_SDK is the SDK currently set on the project.
		IActionScriptProject flexProject = FlexProjectManager.getActionScriptOrFlexProject(project);
		IActionScriptProjectSettings projectSettings = flexProject.getProjectSettings();
		
		IFlexSDK flexSDK = projectSettings.getFlexSDK();
			
		IPath flexSDKLocation = flexSDK.getLocation();
		
		getProperties().put("FLEX_SDK", flexSDKLocation.toString());
		
		try {
			String mainApplicationPath = getValue(doc, "actionScriptProperties", "mainApplicationPath");
			// The main application value keeps its folders but loses its extension, so
			// src/Main.mxml becomes MAIN_APP src/Main.
			getProperties().put("MAIN_APP", new Path(mainApplicationPath).removeFileExtension().toString());
	
			// The superclass runs only after both FLEX_SDK and MAIN_APP have been stored.
			super.setParameters(doc, transformer);
		}
		catch (IOException exc){
			// IOException is rethrown unchanged so callers still see the declared type.
			throw exc;
		}
		catch (Exception exc){
			// Any other exception becomes an unchecked one that carries only the original message,
			// not the cause.
			throw new RuntimeException("Internal error: " + exc.getMessage());
		}
	}
	
	protected File getXmlFile() throws IOException, CoreException {
		
		// The source is always flex2ant-master.xml at the project root, resolved to a file-system
		// path.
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
		Document srcDoc = super.getSrcDocument();
		// Variables are added before the document is returned, so every caller of getSrcDocument
		// sees them.
		addVariable(srcDoc);
		return srcDoc;
	}
	
	
	/**
	 * Adds a <variables name="" value=""/> element under the compiler element for each path variable
	 * @param srcDoc
	 */
	protected void addVariable(Document srcDoc) {
		
		// Only the first compiler element in document order receives the variables.
		Node ndCompiler = srcDoc.getElementsByTagName("compiler").item(0);
		
		PathUtil flexPath = new PathUtil();
		String[] names = flexPath.getVariableNames();
		for (int i=0; i<names.length; i++){
			Element ndVar = srcDoc.createElement("variables");
			ndCompiler.appendChild(ndVar);
			
			String name = names[i];
			
			ndVar.setAttribute("name", name);
			// Each entry pairs a variable name with the string form of the path PathUtil resolves
			// for it.
			ndVar.setAttribute("value", flexPath.getPath(name).toString());
		}
		
	}
}
