/* Stand-in for Adobe Flex Builder 3: project settings read from and written to the project's .actionScriptProperties. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.internal;

import com.adobe.flexbuilder.project.IClassPathEntry;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The settings of one project as a DOM of its .actionScriptProperties (Flex Builder 3 format):
 * <pre>
 * &lt;actionScriptProperties mainApplicationPath="Main.mxml"&gt;
 *   &lt;compiler sourceFolderPath="src" outputFolderPath="bin-debug" ...&gt;
 *     &lt;libraryPath defaultLinkType="1"&gt;
 *       &lt;libraryPathEntry kind="4" path=""&gt;&lt;excludedEntries&gt;...&lt;/excludedEntries&gt;&lt;/libraryPathEntry&gt;
 *       &lt;libraryPathEntry kind="3" linkType="4" path="${PROJECT_FRAMEWORKS}/libs/framework.swc"&gt;
 *         &lt;crossDomainRsls&gt;&lt;crossDomainRslEntry rslUrl="..." policyFileUrl="..."/&gt;&lt;/crossDomainRsls&gt;
 *       &lt;/libraryPathEntry&gt;
 *       &lt;libraryPathEntry kind="3" linkType="3" path="/Lib/bin/Lib.swc" rslUrl="Lib.swf" autoExtract="true"/&gt;
 * </pre>
 */
public class ProjectSettings implements IMutableActionScriptProjectSettings {

	private static final String SDK_LIBRARY = "${PROJECT_FRAMEWORKS}/libs/"; //$NON-NLS-1$

	private final ActionScriptProject project;
	private final Document document;

	public ProjectSettings(ActionScriptProject project) {
		this.project = project;
		File file = project.getProject().getFile(ActionScriptProject.SETTINGS_FILE).getLocation().toFile();
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new IllegalStateException(MessageFormat.format("Flex project settings {0} cannot be read: {1}", file, e.getMessage()), e);
		}
	}

	IProject getProject() {
		return project.getProject();
	}

	Document getDocument() {
		return document;
	}

	public IClassPathEntry[] getLibraryPath() {
		List<IClassPathEntry> entries = new ArrayList<IClassPathEntry>();
		Element libraryPath = getLibraryPathElement(false);
		for (Node child = libraryPath == null ? null : libraryPath.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ("libraryPathEntry".equals(child.getNodeName())) { //$NON-NLS-1$
				entries.add(new ClassPathEntry(this, (Element) child));
			}
		}
		return entries.toArray(new IClassPathEntry[entries.size()]);
	}

	public IClassPathEntry[] computeCompilerLibraryPath() {
		List<IClassPathEntry> entries = new ArrayList<IClassPathEntry>();
		IClassPathEntry[] libraryPath = getLibraryPath();
		for (int i = 0; i < libraryPath.length; i++) {
			if (libraryPath[i].getKind() != IClassPathEntry.KIND_FLEX_SDK) {
				entries.add(libraryPath[i]);
				continue;
			}
			// the SDK entry stands for the SDK's libraries less the ones it excludes
			IFlexSDK sdk = getFlexSDK();
			File[] libraries = sdk == null ? null : sdk.getLocation().append("frameworks/libs").toFile().listFiles(); //$NON-NLS-1$
			if (libraries == null) {
				continue;
			}
			Arrays.sort(libraries);
			Set<String> excluded = ((ClassPathEntry) libraryPath[i]).getExcludedValues();
			for (int j = 0; j < libraries.length; j++) {
				String value = SDK_LIBRARY + libraries[j].getName();
				if (libraries[j].isFile() && value.endsWith(".swc") && !excluded.contains(value)) { //$NON-NLS-1$
					ClassPathEntry library = ClassPathEntry.create(this, IClassPathEntry.KIND_FLEX_SDK, value);
					library.setLinkType(getDefaultLinkType());
					entries.add(library);
				}
			}
		}
		return entries.toArray(new IClassPathEntry[entries.size()]);
	}

	public IFlexSDK getFlexSDK() {
		return FlexSDK.getDefault();
	}

	public void setLibraryPath(IClassPathEntry[] entries) {
		Element libraryPath = getLibraryPathElement(true);
		while (libraryPath.hasChildNodes()) {
			libraryPath.removeChild(libraryPath.getFirstChild());
		}
		for (int i = 0; i < entries.length; i++) {
			Node element = ((ClassPathEntry) entries[i]).getElement();
			libraryPath.appendChild(element.getOwnerDocument() == document ? element : document.importNode(element, true));
		}
	}

	void save(IFile file, IProgressMonitor monitor) throws CoreException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.adobe.flexbuilder.project", 0, //$NON-NLS-1$
					MessageFormat.format("Flex project settings {0} cannot be written: {1}", file.getFullPath(), e.getMessage()), e));
		}
		file.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, monitor);
	}

	private int getDefaultLinkType() {
		Element libraryPath = getLibraryPathElement(false);
		String linkType = libraryPath == null ? "" : libraryPath.getAttribute("defaultLinkType"); //$NON-NLS-1$ //$NON-NLS-2$
		return linkType.length() == 0 ? IClassPathEntry.LINK_TYPE_DEFAULT : Integer.parseInt(linkType);
	}

	private Element getLibraryPathElement(boolean create) {
		Element compiler = child(document.getDocumentElement(), "compiler", create); //$NON-NLS-1$
		return compiler == null ? null : child(compiler, "libraryPath", create); //$NON-NLS-1$
	}

	private Element child(Element parent, String name, boolean create) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return create ? (Element) parent.appendChild(document.createElement(name)) : null;
	}
}
