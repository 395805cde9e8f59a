package com.zaldetia.myflex.misc;

import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class PathUtil {
	private IPathVariableManager manager;
	/**
	 * Sentinels returned by findRootEntryIndex in place of an array index; both are negative so
	 * they never collide with a real index.
	 */
	private static final int SOURCE_ENTRIES_IS_EMPTY = -2;
	private static final int ROOT_ENTRY_NOT_FOUND = -1;

	public PathUtil() {
		manager = ResourcesPlugin.getWorkspace().getPathVariableManager();
	}

	public String[] getVariableNames() {
		return manager.getPathVariableNames();
	}

	public IPath getPath(String name) {
		return manager.getValue(name);
	}

	/**
	 * Both lists are split on commas; a path passes only if it matches some include mask and no
	 * exclude mask.
	 */
	public boolean isInPath(String path, String includes, String excludes) {
		if (isInPath(path, includes.split(","))
				&& !isInPath(path, excludes.split(",")))
			return true;
		return false;
	}

	public boolean isInPath(String path, String[] mask) {
		for (int i = 0; i < mask.length; i++) {
			if (isInPath(path, mask[i]))
				return true;
		}
		return false;
	}

	public boolean isInPath(String path, String mask) {
		if (!mask.endsWith("**"))
			return false;
		return path.startsWith(mask.substring(0, mask.length() - 2));
	}

	/**
	 * Appends to the caller's buffers rather than replacing them, so non-empty buffers on entry
	 * just get more comma-separated items; when no include was produced at all, the catch-all "**"
	 * is written so every path is included.
	 */
	public void getSourcePatterns(IJavaProject javaProject, StringBuffer sbIncl,
			StringBuffer sbExcl) throws CoreException {
		IClasspathEntry[] entries = javaProject.getRawClasspath();
		for (int i = 0; i < entries.length; i++) {
			IClasspathEntry entry = entries[i];
			if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
				if (sbIncl.length() != 0)
					sbIncl.append(',');
				IPath sourcePath = entry.getPath();
				sbIncl.append(getPattern(sourcePath));

				IPath[] iPats = entry.getInclusionPatterns();
				for (int indPattent = 0; indPattent < iPats.length; indPattent++)
					sbIncl.append(',').append(getPattern(iPats[indPattent]));

				iPats = entry.getExclusionPatterns();
				for (int indPattent = 0; indPattent < iPats.length; indPattent++) {
					if (sbExcl.length() != 0)
						sbExcl.append(',');
					sbExcl.append(getPattern(iPats[indPattent]));
				}
			}
		}
		if (sbIncl.length() == 0)
			sbIncl.append("**");
	}

	private String getPattern(IPath path) {
		String pattern = path.toString();
		if (!pattern.endsWith("/"))
			pattern += '/';
		if (pattern.charAt(0) == '/') {
			int pos = pattern.indexOf('/', 1) + 1;
			pattern = pattern.substring(pos);
		}
		return pattern + "**";
	}

	/**
	 * If source entries exist but none is the project root, nothing is changed; otherwise the root
	 * entry is replaced, or created at index 0 when there were no source entries, and the whole
	 * classpath is written back.
	 */
	public void addExcludeSource(IJavaProject javaProject, String excludePath)
			throws CoreException {
		IClasspathEntry[] classpathEntries = javaProject.getRawClasspath();

		IPath entryPath = new Path("/" + javaProject.getProject().getName());
		int indState = findRootEntryIndex(classpathEntries, entryPath);

		if (indState == ROOT_ENTRY_NOT_FOUND)
			return;

		IClasspathEntry newClasspathEntry = createClassPathEntry(classpathEntries, indState, entryPath, 
											excludePath);

		if (indState == SOURCE_ENTRIES_IS_EMPTY) {
			int size = classpathEntries.length;
			IClasspathEntry[] newClasspathEntries = new IClasspathEntry[size + 1];
			// Copying to offset 1 shifts every existing entry right, leaving slot 0 free for the
			// new root source entry.
			System.arraycopy(classpathEntries, 0, newClasspathEntries, 1, size);
			classpathEntries = newClasspathEntries;
			indState = 0;
		}
		classpathEntries[indState] = newClasspathEntry;

		// set raw class path entries into the project
		javaProject.setRawClasspath(classpathEntries, null);
	}

	/**
	 * Returns the index of the source entry whose path equals entryPath, -1 when source entries
	 * exist but none match, and -2 when there are no source entries at all.
	 */
	private int findRootEntryIndex(IClasspathEntry[] classpathEntries,
								IPath entryPath) throws CoreException {
		int result = SOURCE_ENTRIES_IS_EMPTY;
		for (int idx = 0; idx < classpathEntries.length; idx++) {
			IClasspathEntry entry = classpathEntries[idx];
			if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
				IPath path = entry.getPath();
				if (entryPath.equals(path))
					return idx;
				result = ROOT_ENTRY_NOT_FOUND;
			}
		}
		return result;
	}

	/**
	 * A duplicate is detected by comparing excludePath plus "**" with each existing exclusion run
	 * through getPattern, so excludePath "bin/" matches an existing "bin"; the old entry is then
	 * returned unchanged.
	 */
	private IClasspathEntry createClassPathEntry(IClasspathEntry[] classpathEntries,
										int entryIndex, IPath entryPath, String excludePath) {
		IPath[] exclusionPaths = null;
		if (entryIndex >= 0) {
			IPath[] oldPaths = classpathEntries[entryIndex]
					.getExclusionPatterns();
			int oldLen = oldPaths.length;
			String excludePattern = excludePath + "**";
			for (int idx = 0; idx < oldLen; idx++) {
				IPath path = oldPaths[idx];
				String pattern = getPattern(path);
				if (excludePattern.equals(pattern))
					return classpathEntries[entryIndex];
			}
			exclusionPaths = new IPath[oldLen + 1];
			System.arraycopy(oldPaths, 0, exclusionPaths, 1, oldLen);
		} else {
			exclusionPaths = new IPath[1];
		}

		// The new exclusion always goes first, ahead of the copied old exclusions.
		exclusionPaths[0] = new Path(excludePath);
		if (entryIndex >= 0) {
			IClasspathEntry oldEntry = classpathEntries[entryIndex];
			// Rebuilding from the old entry keeps its inclusion patterns, output location and
			// extra attributes; only the exclusions change.
			return JavaCore.newSourceEntry(entryPath, oldEntry.getInclusionPatterns(), exclusionPaths,
					oldEntry.getOutputLocation(), oldEntry.getExtraAttributes());
		}
		return JavaCore.newSourceEntry(entryPath, exclusionPaths);
	}
}
