/*
 * Generates Ant build scripts and related XML for a Flex project by running a chain of XML
 * builders. The constructor resolves each template path, falling back to a bundled template when
 * none is given. getBuilders first builds flex2ant-master.xml with the project metadata at once.
 * It then returns a properties builder followed by either the application chain or the library
 * chain, as isLib decides. runImpl builds them in array order and wraps each checked failure in a
 * MyFlexException with its own Fx2AntCodes value.
 */
package com.zaldetia.myflex.fx2ant.core;

import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.core.MyFlexJob;
import org.eclipse.core.runtime.SubMonitor;
import com.zaldetia.myflex.fx2ant.core.internal.Activator;
import com.zaldetia.myflex.fx2ant.core.internal.Fx2AntCodes;
import com.zaldetia.myflex.fx2ant.core.internal.Messages;
import com.zaldetia.myflex.fx2ant.core.internal.Templates;
import com.zaldetia.myflex.fx2ant.core.internal.builders.Flex2AntMetaXMLBuilder;
import com.zaldetia.myflex.fx2ant.core.internal.builders.Flex2AntModuleBuilder;
import com.zaldetia.myflex.fx2ant.core.internal.builders.Flex2AntPropertiesXMLBuilder;
import com.zaldetia.myflex.fx2ant.core.internal.builders.Flex2AntXMLBuilder;
import com.zaldetia.myflex.fx2ant.core.internal.builders.FlexConfigXMLBuilder;
import com.zaldetia.myflex.fx2ant.core.internal.builders.FlexLib2AntXMLBuilder;
import com.zaldetia.myflex.fx2ant.core.internal.builders.FlexSelfInit2AntXMLBuilder;
import com.zaldetia.myflex.fx2ant.core.internal.builders.SelfInitiaslizerXMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Flex2AntJob extends MyFlexJob{

	private final IProject project;

	/**
	 * Paths of the template files handed to the builders; the module builder later uses
	 * buildModule as its XSL stylesheet.
	 */
	private final String buildSelfInit;
	private final String buildApp;
	private final String buildModule;
	private final String buildLib;
	private final String flexConfig;
	private final String clearBIConfig;

	/**
	 * Suffix appended to the main application name to form the
	 * self-initializing class name.
	 */
	static final String SELF_INIT_NAME = "flex2ant_self_init";

	public Flex2AntJob(IProject project, String buildSelfInit, String buildApp,
			String buildLib, String flexConfig, String clearBIConfig, String buildModule) {
		super(Messages.Flex2AntJob_name, Activator.getDefault(), MyFlex.CAPABILITY_FX2ANT,
				project, false);
		this.project = project;

		this.buildSelfInit = checkDefaultPath(buildSelfInit,
				Templates.templateSelfInit);
		this.buildApp = checkDefaultPath(buildApp, Templates.templateBuildApp);
		this.buildModule = checkDefaultPath(buildModule, Templates.templateBuildModule);
		this.buildLib = checkDefaultPath(buildLib, Templates.templateBuildLib);
		this.flexConfig = checkDefaultPath(flexConfig,
				Templates.templateFlexConfig);
		this.clearBIConfig = checkDefaultPath(clearBIConfig,
				Templates.templateClearBIConfig);
	}

	/**
	 * Returns the caller's path when it has at least one character; for null or "" it returns the
	 * absolute path of the bundled default, so no template field is left null or empty.
	 */
	private static String checkDefaultPath(String specifiedPath,
			File defaultFile) {
		return specifiedPath == null || specifiedPath.length() == 0 ? defaultFile.getAbsolutePath()
				: specifiedPath;
	}

	@Override
	protected void runImpl(SubMonitor monitor) throws MyFlexException {
		try {
			// Builders run strictly in the returned order; the library chain relies on this, since
			// its flex-config builder comes before the builders that were given its destination
			// file.
			XMLBuilder[] builders = getBuilders(monitor);
			for (int index = 0; index < builders.length; index++) {
				XMLBuilder builder = builders[index];
				builder.build(monitor);
			}
		} catch (CoreException e) {
			throw new MyFlexException("com.zaldetia.myflex.fx2ant.core", MyFlex.CAPABILITY_FX2ANT, //$NON-NLS-1$
					Fx2AntCodes.CODE_ERROR_CORE,
					"Core exception while building scripts", e.getStatus()); //$NON-NLS-1$
		} catch (IOException e) {
			throw new MyFlexException("com.zaldetia.myflex.fx2ant.core", MyFlex.CAPABILITY_FX2ANT, //$NON-NLS-1$
					Fx2AntCodes.CODE_ERROR_BUILDERS_IO,
					"I/O error while building scripts", e); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			throw new MyFlexException("com.zaldetia.myflex.fx2ant.core", MyFlex.CAPABILITY_FX2ANT, //$NON-NLS-1$
					Fx2AntCodes.CODE_ERROR_PARSER_CONFIG,
					"SAX Parser is not configured properly", e); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new MyFlexException("com.zaldetia.myflex.fx2ant.core", MyFlex.CAPABILITY_FX2ANT, //$NON-NLS-1$
					Fx2AntCodes.CODE_ERROR_SAX,
					"SAX exception while building scripts", e); //$NON-NLS-1$
		}
	}

	protected XMLBuilder[] getBuilders(IProgressMonitor monitor)
			throws CoreException, IOException, ParserConfigurationException,
			SAXException {

		// isLib picks which property file the meta builder merges. The meta builder runs right
		// here rather than in the returned chain, so flex2ant-master.xml exists before the chain
		// is built; the module builder reads that file as its XML input.
		boolean isLib = isLib();

		// Step 0: collect all meta info on the project
		new Flex2AntMetaXMLBuilder(project, isLib).build(monitor);

		List<XMLBuilder> result = new ArrayList<XMLBuilder>();
		result.add(new Flex2AntPropertiesXMLBuilder(project));
		if (isLib()) {
			prepareBuildersForLibrary(result);
		} else 
			prepareBuildersForFlexProject(result);

		return result.toArray(new XMLBuilder[result.size()]);

	}

	/**
	 * Application chain: the build script from buildApp into flex2ant-build.xml, then a config
	 * from clearBIConfig named after the project (a project called Shop gets Shop.clearbi), then
	 * the module builder writing fx2ant-module-build.xml.
	 */
	private void prepareBuildersForFlexProject(List<XMLBuilder> result) {
			
		result.add(new Flex2AntXMLBuilder(project, buildApp, "flex2ant-build.xml"));

		if (!isLib())
			result.add(new Flex2AntXMLBuilder(project, clearBIConfig,
					project.getName() + ".clearbi"));

		result.add(new Flex2AntModuleBuilder(project, buildModule));
		
	}

	/**
	 * Library chain. The flex-config builder's destination path is taken before that builder has
	 * run and is passed to the later builders. The library builder's source document is read
	 * during this preparation, before any chain builder runs.
	 */
	private void prepareBuildersForLibrary(List<XMLBuilder> result)
			throws IOException, CoreException, ParserConfigurationException,
			SAXException {
		XMLBuilder flexConfigXMLBuilder = new FlexConfigXMLBuilder(project,
				flexConfig);
		result.add(flexConfigXMLBuilder);

		IPath flexConfigFile = flexConfigXMLBuilder.getDestFile();

		XMLBuilder flexLib2AntXMLBuilder = new FlexLib2AntXMLBuilder(project,
				flexConfigFile.toString(), buildLib);
		result.add(flexLib2AntXMLBuilder);
		Document doc = flexLib2AntXMLBuilder.getSrcDocument();
		// The source folder and the main application path come from that source document and feed
		// both self-initializer builders.
		String srcDir = XMLBuilder.getValue(doc, "compiler", "sourceFolderPath");
		
		String mainApp = XMLBuilder.getValue(doc,
				"actionScriptProperties", "mainApplicationPath");
		
		// Example: a main application path of Main.mxml loses its extension and becomes
		// Main_flex2ant_self_init.
		String selfInitClass = new Path(mainApp)
		.removeFileExtension().toString() + '_' + SELF_INIT_NAME;
		
		result.add(SelfInitiaslizerXMLBuilder.createAsSelfInitializer(project, flexConfigFile
				.toFile(), srcDir, selfInitClass));
		result.add(SelfInitiaslizerXMLBuilder.createMxmlmSelfInitializer(project,
				flexConfigFile.toFile(), srcDir, selfInitClass));

		result.add(new FlexSelfInit2AntXMLBuilder(project, selfInitClass,
				buildSelfInit));
	}

	/**
	 * A project counts as a library exactly when it has a .flexLibProperties member.
	 */
	protected boolean isLib() {
		if(project.findMember(".flexLibProperties") != null)
			return true;
		return false;
	}

}
