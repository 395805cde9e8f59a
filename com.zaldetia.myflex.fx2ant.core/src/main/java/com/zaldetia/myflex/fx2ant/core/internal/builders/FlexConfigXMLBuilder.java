/*
 * Writes lib2ant-flex-config.xml into the project root by applying a caller-supplied XSL file,
 * given as a file-system path, to the project's flex2ant-master.xml.
 */
package com.zaldetia.myflex.fx2ant.core.internal.builders;

import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FlexConfigXMLBuilder extends XMLBuilder {

	private static final String DESTINATION_FILE_NAME = "lib2ant-flex-config.xml";
	private IProject project;
	private final String xslFileName;

	public FlexConfigXMLBuilder(IProject project, String xslFileName){
		this.project = project; 
		this.xslFileName = xslFileName;
	}

	@Override
	public IPath getDestFile() {
		// The destination name is fixed here and cannot be changed by a subclass, unlike the other
		// builders.
		return new Path(project.getLocation().toString() + "/" + DESTINATION_FILE_NAME);
	}

	protected String getXSLFileName() throws IOException, CoreException {
		return xslFileName;
	}

	protected URL getXSLFileUrl() throws IOException, CoreException {
		// An empty host gives a plain file URL, such as file:/tmp/config.xsl for /tmp/config.xsl.
		return new URL("file", "", getXSLFileName());
	}
	
	protected File getXmlFile() throws IOException {
	
		IFile file = project.getFile("flex2ant-master.xml");
		// This builder returns null for a missing handle instead of throwing a CoreException.
		return file == null ? null : file.getLocation().toFile();
	}
}
