/*
 * Generates an ActionScript or MXML source file inside the project from a given XML file, choosing
 * the XSL template and the file extension by type. The two factory methods fix the naming. The AS
 * variant writes BaseName.as, and the MXML variant writes Name.mxml, while the template receives
 * BaseName as CLASS_NAME in both cases.
 */
package com.zaldetia.myflex.fx2ant.core.internal.builders;

import com.zaldetia.myflex.fx2ant.core.internal.Activator;
import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.Transformer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.w3c.dom.Document;

/**
 * Builds 'BaseXxx.as' or 'Xxx.mxml' file
 * 
 */
public class SelfInitiaslizerXMLBuilder extends XMLBuilder {

	public static final String AS = "as";

	public static final String MXML = "mxml";

	public static XMLBuilder createAsSelfInitializer(IProject project, File srcXmlFile, String sourceDir,  String className){
		// For className Foo, the output is BaseFoo.as and CLASS_NAME is BaseFoo.
		return new SelfInitiaslizerXMLBuilder(project, srcXmlFile, sourceDir, "Base" + className, AS, "Base" + className);
	}

	public static XMLBuilder createMxmlmSelfInitializer(IProject project, File srcXmlFile, String sourceDir,  String className){
		// For className Foo, the output is Foo.mxml while CLASS_NAME is still BaseFoo.
		return new SelfInitiaslizerXMLBuilder(project, srcXmlFile, sourceDir, "Base" + className, MXML, className);
	}

	
	private IProject project;
	private String sourceDir;
	private String className;
	private String destFileName;
	private String type;

	private File srcXmlFile;

	protected SelfInitiaslizerXMLBuilder(IProject project, File srcXmlFile, String sourceDir, String className, String type, String destFileName){
		this.project = project; 
		
		// A null source folder becomes empty, which gives a path such as /ws/app//BaseFoo.as.
		this.sourceDir = sourceDir == null ? "": sourceDir;
		this.className = className;
		this.destFileName = destFileName;
		this.srcXmlFile = srcXmlFile;
		this.type = type;
	}
	
	protected Plugin getPlugin() {
		return Activator.getDefault();
	}

	protected File getXmlFile() throws IOException, CoreException {
		return srcXmlFile;
	}

	@Override
	public IPath getDestFile() throws CoreException {
		// For example, /ws/app plus src, BaseFoo and as gives /ws/app/src/BaseFoo.as.
		return new Path(project.getLocation().toString() + "/" + sourceDir + "/" + destFileName + "." + type);
	}

	protected String getXSLFileName() throws IOException, CoreException {
		// The type picks the template, self-initializer-as.xsl or self-initializer-mxml.xsl, named
		// relative to the plugin without a leading slash.
		return "templates/self-initializer-" + type + ".xsl";
	}
	
	@Override
	protected void setParameters(Document doc, Transformer transformer) throws IOException, CoreException {
		
		// Stored before delegating, so CLASS_NAME is set when the superclass's setParameters runs.
		getProperties().put("CLASS_NAME", className);

		super.setParameters(doc, transformer);
	}	
	
	
}
