/*
 * Builds flex2ant-master.xml in the project root, a single metadata file that later builders read.
 * After the base build, whose XML data is a bare FlexMetadata root, build merges
 * .actionScriptProperties and then the project's property file into that file and parses the
 * result. computeAndAddLibraries then appends the resolved compiler library list, the project
 * name, the path variables and the Flex SDK location. The enriched document is written back over
 * the same file, and each library is also traced to standard output.
 */
package com.zaldetia.myflex.fx2ant.core.internal.builders;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IClassPathEntry;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProjectSettings;
import com.adobe.flexbuilder.project.common.CrossDomainRslEntry;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;
import com.zaldetia.myflex.misc.PathUtil;
import com.zaldetia.myflex.misc.xml.IncXMLModifier;
import com.zaldetia.myflex.misc.xml.XMLBuilder;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gathers all meta info about the project and stores it in flex2ant-master.xml
 * in the project
 */
public class Flex2AntMetaXMLBuilder extends XMLBuilder{

	private static final String DESTINATION_FILE_NAME = "flex2ant-master.xml";
	private IProject project;
	/**
	 * Chooses the property file that build merges: .flexLibProperties when true, .flexProperties
	 * otherwise.
	 */
	private boolean isLib;

	/**
	 * Constructor, initializing target Builder
	 * 
	 * @param project
	 *            Current project
	 * @param isLib
	 *            Whether the project is a Flex library project
	 */
	public Flex2AntMetaXMLBuilder(IProject project, boolean isLib) {
		this.project = project;
		this.isLib = isLib; 
	}

	/*
	 * (non-Javadoc) @see
	 * com.zaldetia.myflex.misc.xml.XMLBuilder#getXmlData()
	 */
	@Override
	protected String getXmlData() throws IOException, CoreException {
		// Seed document for the base build: only an empty FlexMetadata root, the element name that
		// the merges below target.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
				+ "<FlexMetadata/>";
	}

	private String getPropertyFileName() {
		return isLib ? ".flexLibProperties" : ".flexProperties";
	}

	@Override 
	public void build(IProgressMonitor monitor) throws CoreException  {
		// The base build has to come first, because the merges and the parse below all work on the
		// destination file.
		super.build(monitor);

		try {			
			File destFile = getDestFile().toFile();
			
			// Step 0: dump XML from the .actionScriptProperties and
			// the project property file into the destFile in one file
			new IncXMLModifier(destFile, project.getFile(
					".actionScriptProperties").getLocation().toFile(),//$NON-NLS-1$
					"FlexMetadata").modify(); //$NON-NLS-1$

			// The second merge goes into the same root after the first, so the file holds both
			// property sets before it is parsed.
			new IncXMLModifier(destFile, project.getFile(getPropertyFileName()).getLocation().toFile(),//$NON-NLS-1$
					"FlexMetadata").modify(); //$NON-NLS-1$

			// parse the merged document
			Document document = XMLBuilder.newDocumentBuilder().parse(destFile);
			
			// Step 1: collect all information about the project libraries
			computeAndAddLibraries(document);

			// Writes the enriched DOM back over flex2ant-master.xml, replacing the merged file.
			XMLBuilder.TRANSFORMERS_FACTORY.newTransformer().transform(
					new DOMSource(document), new StreamResult(destFile));

		} catch (CoreException cex){
			throw cex;
		} catch (Throwable th) {
			String message = th.getMessage();
			if (message == null){
				message = ""; //$NON-NLS-1$
			}
			IStatus status = new Status(IStatus.ERROR, "com.zaldetia.myflex.fx2ant.core", 0, message, th); //$NON-NLS-1$
			throw new CoreException(status);
		}

	}

	/**
	 * Appends a CompilerLibraries element with one Library per entry of the computed compiler
	 * library path, then a ProjectInfo element. Each Library takes Type from the entry kind and
	 * LinkType and RSL details from the link type. It takes Path from the entry value and AbsPath
	 * from the resolved path.
	 */
	private void computeAndAddLibraries(Document document) {
		
		Element librariesRootElement = document
				.createElement("CompilerLibraries"); //$NON-NLS-1$
		
		document.getDocumentElement().appendChild(
				librariesRootElement);

		IActionScriptProject flexProject = FlexProjectManager
				.getActionScriptOrFlexProject(project); 
				
		IActionScriptProjectSettings projectSettings = flexProject
				.getProjectSettings();

		IClassPathEntry[] compilerLibraryPaths = projectSettings
				.computeCompilerLibraryPath();

		for (int i = 0; i < compilerLibraryPaths.length; i++) {
			// A newline and four spaces go before each Library so the saved file puts every
			// library on its own indented line.
			librariesRootElement.appendChild(document.createTextNode("\n    ")); //$NON-NLS-1$
			Element libraryElement = document.createElement("Library"); //$NON-NLS-1$
			librariesRootElement.appendChild(libraryElement);
			
			IClassPathEntry classPathEntry = compilerLibraryPaths[i];

			// Output the type
			System.out.print("library "); //$NON-NLS-1$
			// The path, library file and SDK kinds map to the Type values Path, File and SDK; any
			// other kind leaves Type unset and is only traced.
			switch (classPathEntry.getKind()) {
			case IClassPathEntry.KIND_PATH:
				libraryElement
						.setAttribute("Type", "Path"); //$NON-NLS-1$ //$NON-NLS-2$
				System.out
						.println("Path {"); //$NON-NLS-1$
				break;
			case IClassPathEntry.KIND_LIBRARY_FILE:
				libraryElement
						.setAttribute("Type", "File"); //$NON-NLS-1$ //$NON-NLS-2$
				System.out
						.println("LibraryFile {"); //$NON-NLS-1$
				break;
			case IClassPathEntry.KIND_FLEX_SDK:
				libraryElement
						.setAttribute("Type", "SDK"); //$NON-NLS-1$ //$NON-NLS-2$
				System.out
						.println("FlexSDK {"); //$NON-NLS-1$
				break;
			default:
				// unknown kind
				System.out
						.println("Unknown {"); //$NON-NLS-1$
			}

			String rslUrl = ""; //$NON-NLS-1$
			boolean autoExtractSwf = classPathEntry.getAutoExtractSwf();

			// Flex Library specific section.
			switch (classPathEntry.getLinkType()) {
			case IClassPathEntry.LINK_TYPE_EXTERNAL:
				libraryElement
						.setAttribute("LinkType", "External"); //$NON-NLS-1$ //$NON-NLS-2$
				System.out
						.println("    linkType = external;"); //$NON-NLS-1$
				break;
			case IClassPathEntry.LINK_TYPE_INTERNAL:
				libraryElement
						.setAttribute("LinkType", "Internal"); //$NON-NLS-1$ //$NON-NLS-2$
				System.out
						.println("    linkType = internal;"); //$NON-NLS-1$
				break;
			case IClassPathEntry.LINK_TYPE_RSL:

				libraryElement
						.setAttribute("LinkType", "RSL"); //$NON-NLS-1$ //$NON-NLS-2$
				rslUrl = classPathEntry.getRslUrl();
				libraryElement
						.setAttribute("RslUrl", rslUrl.toString()); //$NON-NLS-1$

				libraryElement
						.setAttribute("AutoExtractSwf", String.valueOf(autoExtractSwf)); //$NON-NLS-1$

				System.out
						.println("    linkType = RSL;"); //$NON-NLS-1$
				break;
			case IClassPathEntry.LINK_TYPE_CROSS_DOMAIN_RSL:
				CrossDomainRslEntry[] crsls = classPathEntry
						.getCrossDomainRsls();
				libraryElement
						.setAttribute("LinkType", "CrossDomainRSL"); //$NON-NLS-1$ //$NON-NLS-2$
				// Each cross-domain entry adds its RSL URL and then its policy file URL, with a
				// comma before every item but the first: two entries a.swz/a.xml and b.swz/b.xml
				// give a.swz,a.xml,b.swz,b.xml.
				for (int j = 0; j < crsls.length; j++) {
					rslUrl = rslUrl + (rslUrl.equals("") ? "" : ",") //$NON-NLS-1$ //$NON-NLS-2$
							+ crsls[j].getRslUrl().toString();
					rslUrl = rslUrl + (rslUrl.equals("") ? "" : ",") //$NON-NLS-1$ //$NON-NLS-2$
							+ crsls[j].getPolicyFileUrl().toString();
				}
				libraryElement
						.setAttribute("RslUrl", rslUrl.toString()); //$NON-NLS-1$

				System.out
						.println("    linkType = crossDomainRsl;"); //$NON-NLS-1$
				break;
			default:
				System.out
						.println("    linkType = crossDomainRsl;"); //$NON-NLS-1$

			}

			System.out
					.println("    getRslUrl = " + rslUrl); //$NON-NLS-1$

			// All kinds share those properties
			String sourceValue = classPathEntry.getSourceValue();
			System.out
					.println("    getSourceValue = " + sourceValue); //$NON-NLS-1$

			String value = classPathEntry.getValue();
			System.out
					.println("    getValue = " + value); //$NON-NLS-1$

			System.out
					.println("    getAutoExtractSwf = " + autoExtractSwf); //$NON-NLS-1$

			IFlexLibraryProject flexLibraryProject = classPathEntry
					.getFlexLibraryProject();
			System.out
					.println("    getFlexLibraryProject = " + flexLibraryProject); //$NON-NLS-1$

			IPath linkablePath = classPathEntry.getLinkablePath();
			System.out
					.println("    getLinkablePath = " + linkablePath); //$NON-NLS-1$

			IPath resolvedPath = classPathEntry.getResolvedPath();
			System.out
					.println("    getResolvedPath = " + resolvedPath); //$NON-NLS-1$

			// Every Library, whatever its kind, carries both the configured value and the resolved
			// absolute path.
			libraryElement 
					.setAttribute(
							"Path", classPathEntry.getValue().toString()); //$NON-NLS-1$
			libraryElement.setAttribute(
					"AbsPath", resolvedPath.toString());//$NON-NLS-1$

			System.out.println("}"); //$NON-NLS-1$
		}

		// ProjectInfo gets the project name and one variable child per PathUtil variable name,
		// holding that variable's path; the SDK location goes in FLEX_SDK.
		Element projectRootElement = document.createElement("ProjectInfo"); //$NON-NLS-1$
		document.getDocumentElement().appendChild(
				projectRootElement);
		projectRootElement.setAttribute("name", project.getName());
		
		// Add all Flex-specific expression variables
		PathUtil flexPath = new PathUtil();
		String [] varNames = flexPath.getVariableNames();
		for(int index = 0; index < varNames.length; index++){
			Element ndVar = document.createElement("variable");
			projectRootElement.appendChild(ndVar);
			String name = varNames[index];
			ndVar.setAttribute("name", name);
			ndVar.setAttribute("value", flexPath.getPath(name).toString());
			
		}

		// The SDK comes from the same project settings that supplied the library path.
		IFlexSDK flexSDK = projectSettings.getFlexSDK();
		
		IPath flexSDKLocation = flexSDK.getLocation();
		projectRootElement.setAttribute(
				"FLEX_SDK", flexSDKLocation.toString()); //$NON-NLS-1$
	 
	}

	/*
	 * (non-Javadoc) @see com.zaldetia.myflex.misc.xml.XMLBuilder#getDestFile()
	 */
	@Override
	public IPath getDestFile() {
		// The project's filesystem location plus /flex2ant-master.xml, the same name that the
		// module builder looks up.
		return new Path(project.getLocation().toString() + '/'
				+ DESTINATION_FILE_NAME);
	}
}
