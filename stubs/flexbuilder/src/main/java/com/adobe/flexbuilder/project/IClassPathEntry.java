/* Stand-in for the Adobe Flex Builder 3 project API: IClassPathEntry. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project;

import com.adobe.flexbuilder.project.common.CrossDomainRslEntry;

import org.eclipse.core.runtime.IPath;

/**
 * An entry of a project's library path: a libraryPathEntry of .actionScriptProperties.
 */
public interface IClassPathEntry {

	/** A folder of libraries. */
	int KIND_PATH = 1;
	/** A SWC file. */
	int KIND_LIBRARY_FILE = 3;
	/** The Flex SDK, or one of its libraries in a computed library path. */
	int KIND_FLEX_SDK = 4;

	int LINK_TYPE_DEFAULT = 0;
	int LINK_TYPE_INTERNAL = 1;
	int LINK_TYPE_EXTERNAL = 2;
	int LINK_TYPE_RSL = 3;
	int LINK_TYPE_CROSS_DOMAIN_RSL = 4;

	int getKind();

	int getLinkType();

	void setLinkType(int linkType);

	/** @return the path as the settings file writes it, with ${VARIABLE} and /Project forms */
	String getValue();

	/** @return the source attachment of the library, or null */
	String getSourceValue();

	/** @return the URL of the library's RSL (link type RSL), "" when none */
	String getRslUrl();

	boolean getAutoExtractSwf();

	CrossDomainRslEntry[] getCrossDomainRsls();

	/** @return the library project of the workspace that the entry points into, or null */
	IFlexLibraryProject getFlexLibraryProject();

	IPath getLinkablePath();

	/** @return the absolute location of the entry in the file system, or null when its variable is undefined */
	IPath getResolvedPath();
}
