/* Stand-in for the Adobe Flex Builder 3 project API: ClassPathEntryFactory. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProjectSettings;
import com.adobe.flexbuilder.project.internal.ClassPathEntry;
import com.adobe.flexbuilder.project.internal.ProjectSettings;

public final class ClassPathEntryFactory {

	private ClassPathEntryFactory() {
	}

	/**
	 * A new library path entry of the project the settings belong to, with the default link type.
	 * @param kind {@link IClassPathEntry#KIND_PATH} or {@link IClassPathEntry#KIND_LIBRARY_FILE}
	 */
	public static IClassPathEntry newEntry(int kind, String path, IActionScriptProjectSettings settings) {
		return ClassPathEntry.create((ProjectSettings) settings, kind, path);
	}
}
