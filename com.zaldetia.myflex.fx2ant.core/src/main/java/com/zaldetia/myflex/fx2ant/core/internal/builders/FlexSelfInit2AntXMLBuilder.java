/*
 * Generates the Ant build file for a self-initializing application by reusing the parent's DOM
 * cleanup. It writes to flex2ant-self-init-build.xml and passes the self-init class to the
 * template as SELF_INIT_MXML.
 */
package com.zaldetia.myflex.fx2ant.core.internal.builders;

import java.io.IOException;

import javax.xml.transform.Transformer;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Document;

public class FlexSelfInit2AntXMLBuilder extends Flex2AntXMLBuilder {

	private static final String DESTINATION_FILE_NAME = "flex2ant-self-init-build.xml";
	private final String selfInitClass;

	public FlexSelfInit2AntXMLBuilder(IProject project, String selfInitClass, String xslFileName) {
		// The name given to the parent is never used, because the override below supplies the
		// output name that getDestFile reads.
		super(project, xslFileName, "flex2ant-build.xml");
		this.selfInitClass = selfInitClass;
	}
	
	@Override
	protected String getDestFileName() {
		// The parent's getDestFile calls this method, so the file lands at the project location
		// plus /flex2ant-self-init-build.xml.
		return DESTINATION_FILE_NAME;
	}

	@Override
	protected void setParameters(Document doc, Transformer transformer) throws IOException {
		
		try {
			// Set before the parent adds MAIN_APP.
			getProperties().put("SELF_INIT_MXML", selfInitClass);
			super.setParameters(doc, transformer);
		}
		catch (IOException exc){
			throw exc;
		}
		catch (Exception exc){
			throw new RuntimeException("Internal error: " + exc.getMessage());
		}
	}	
}
