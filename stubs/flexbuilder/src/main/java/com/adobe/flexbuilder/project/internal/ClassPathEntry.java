/* Stand-in for Adobe Flex Builder 3: a library path entry, one libraryPathEntry element of .actionScriptProperties. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.internal;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IClassPathEntry;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.common.CrossDomainRslEntry;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClassPathEntry implements IClassPathEntry {

	private static final String PROJECT_FRAMEWORKS = "PROJECT_FRAMEWORKS"; //$NON-NLS-1$

	private final ProjectSettings settings;
	private final Element element;

	ClassPathEntry(ProjectSettings settings, Element element) {
		this.settings = settings;
		this.element = element;
	}

	public static ClassPathEntry create(ProjectSettings settings, int kind, String path) {
		Element element = settings.getDocument().createElement("libraryPathEntry"); //$NON-NLS-1$
		element.setAttribute("kind", String.valueOf(kind)); //$NON-NLS-1$
		element.setAttribute("path", path); //$NON-NLS-1$
		return new ClassPathEntry(settings, element);
	}

	Element getElement() {
		return element;
	}

	public int getKind() {
		return Integer.parseInt(element.getAttribute("kind")); //$NON-NLS-1$
	}

	public int getLinkType() {
		String linkType = element.getAttribute("linkType"); //$NON-NLS-1$
		return linkType.length() == 0 ? LINK_TYPE_DEFAULT : Integer.parseInt(linkType);
	}

	public void setLinkType(int linkType) {
		element.setAttribute("linkType", String.valueOf(linkType)); //$NON-NLS-1$
	}

	public String getValue() {
		return element.getAttribute("path"); //$NON-NLS-1$
	}

	public String getSourceValue() {
		return element.hasAttribute("sourcepath") ? element.getAttribute("sourcepath") : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getRslUrl() {
		return element.getAttribute("rslUrl"); //$NON-NLS-1$
	}

	public boolean getAutoExtractSwf() {
		// extracting the library's SWF is the default
		return !"false".equals(element.getAttribute("autoExtract")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public CrossDomainRslEntry[] getCrossDomainRsls() {
		NodeList rsls = element.getElementsByTagName("crossDomainRslEntry"); //$NON-NLS-1$
		CrossDomainRslEntry[] result = new CrossDomainRslEntry[rsls.getLength()];
		for (int i = 0; i < result.length; i++) {
			Element rsl = (Element) rsls.item(i);
			result[i] = new CrossDomainRslEntry(rsl.getAttribute("rslUrl"), rsl.getAttribute("policyFileUrl")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	public IFlexLibraryProject getFlexLibraryProject() {
		IProject project = getWorkspaceProject();
		IActionScriptProject library = project == null ? null : FlexProjectManager.getActionScriptOrFlexProject(project);
		return library instanceof IFlexLibraryProject ? (IFlexLibraryProject) library : null;
	}

	public IPath getLinkablePath() {
		return getResolvedPath();
	}

	/**
	 * Resolves ${PROJECT_FRAMEWORKS} to the SDK's frameworks folder and other ${VARIABLE}s to the
	 * workspace path variables; /Project/... to that project's location; relative paths against the
	 * entry's own project.
	 */
	public IPath getResolvedPath() {
		String value = getValue();
		if (value.startsWith("${")) { //$NON-NLS-1$
			int end = value.indexOf('}');
			IPath base = end < 0 ? null : resolveVariable(value.substring(2, end));
			return base == null ? null : base.append(value.substring(end + 1));
		}
		IPath path = new Path(value);
		if (!path.isAbsolute()) {
			return settings.getProject().getLocation().append(path);
		}
		IProject project = getWorkspaceProject();
		return project == null ? path : project.getLocation().append(path.removeFirstSegments(1));
	}

	/** The SDK libraries the SDK entry leaves out. */
	Set<String> getExcludedValues() {
		Set<String> result = new HashSet<String>();
		NodeList excluded = element.getElementsByTagName("excludedEntries"); //$NON-NLS-1$
		for (int i = 0; i < excluded.getLength(); i++) {
			NodeList entries = ((Element) excluded.item(i)).getElementsByTagName("libraryPathEntry"); //$NON-NLS-1$
			for (int j = 0; j < entries.getLength(); j++) {
				result.add(((Element) entries.item(j)).getAttribute("path")); //$NON-NLS-1$
			}
		}
		return result;
	}

	private IPath resolveVariable(String name) {
		if (PROJECT_FRAMEWORKS.equals(name)) {
			IFlexSDK sdk = settings.getFlexSDK();
			return sdk == null ? null : sdk.getLocation().append("frameworks"); //$NON-NLS-1$
		}
		return ResourcesPlugin.getWorkspace().getPathVariableManager().getValue(name);
	}

	/** The open project of the workspace that a /Project/... path names, or null. */
	private IProject getWorkspaceProject() {
		IPath path = new Path(getValue());
		if (!path.isAbsolute() || path.getDevice() != null || path.segmentCount() < 2) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0));
		return project.isOpen() ? project : null;
	}
}
