/*
 * Generates flex2ant-build.xml for a library project by reusing the parent's DOM cleanup. It adds
 * the supplied Flex config value as FLEX_CONFIG before the parent adds MAIN_APP.
 */
package com.zaldetia.myflex.fx2ant.core.internal.builders;

import java.io.IOException;

import javax.xml.transform.Transformer;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Document;

public class FlexLib2AntXMLBuilder extends Flex2AntXMLBuilder {

	private String flexConfig;

	public FlexLib2AntXMLBuilder(IProject project, String flexConfig, String xslFileName) {
		// The output name is fixed to flex2ant-build.xml, and only the template varies.
		super(project, xslFileName, "flex2ant-build.xml");
		this.flexConfig = flexConfig;
	}
	
	@Override
	protected void setParameters(Document doc, Transformer transformer) throws IOException {
		
		try {
			// Stored first, so it is present before the parent adds MAIN_APP and calls its own
			// superclass.
			getProperties().put("FLEX_CONFIG", flexConfig);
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
