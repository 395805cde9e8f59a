package com.zaldetia.myflex.cdb.resources;

import com.zaldetia.myflex.cdb.core.internal.Activator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Files of the Clear Data Builder bundle: the folders deployed into web projects, the build files,
 * the example, the database driver definitions with their JDBC jars and the server templates.
 */
public final class Resources {
	/**
	 * Static access only.
	 */
	private Resources() {
	}

	/**
	 * This class's own code never assigns these fields. The static block below passes the class to
	 * initializeResources together with resources.properties.
	 */
	public static File clearTemplateFolder;
	public static File jotmWar;
	public static File blazeDsFolder;
	public static File daoflexWar;
	public static File clearBuildFilesFolder;
	public static File clearExampleTemplateFolder;
	/** driver definitions: one <code>&lt;driver id&gt;.properties</code> each */
	public static File databaseDriversFolder;
	/** JDBC jars: a <code>&lt;driver id&gt;</code> folder each */
	public static File jdbcFolder;
	/** a <code>&lt;server type literal&gt;</code> folder each, with artifacts/ and context.xsl */
	public static File serversFolder;

	static {
		com.zaldetia.myflex.util.Resources.initializeResources(Activator.getDefault().getBundle(), "resources.properties", Resources.class);
	}

	public static List<File> getDatabaseDriverFiles() {
		return listFiles(databaseDriversFolder, ".properties");
	}

	public static File getDatabaseDriverFile(String driverId) {
		// The path is built from the id without checking that the file exists.
		return new File(databaseDriversFolder, driverId + ".properties");
	}

	/**
	 * @return the JDBC jars of the driver, an empty list if it has none
	 */
	public static List<File> getDatabaseJdbcJars(String driverId) {
		// A driver with no jar folder gets an empty list, not null.
		return listFiles(new File(jdbcFolder, driverId), ".jar");
	}

	public static File getServerArtifactsFolder(String serverType) {
		return new File(new File(serversFolder, serverType), "artifacts");
	}

	public static File getServerDataSourceContextTemplate(String serverType) {
		return new File(new File(serversFolder, serverType), "context.xsl");
	}

	/**
	 * Lists regular files whose names end with the exact, case-sensitive extension, sorted by File
	 * order so that callers see a stable sequence. A missing folder, or one that is not a
	 * directory, gives an empty list.
	 */
	private static List<File> listFiles(File folder, final String extension) {
		File[] files = folder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(extension);
			}
		});
		List<File> result = new ArrayList<File>();
		if (files != null) {
			Arrays.sort(files);
			result.addAll(Arrays.asList(files));
		}
		return result;
	}
}
