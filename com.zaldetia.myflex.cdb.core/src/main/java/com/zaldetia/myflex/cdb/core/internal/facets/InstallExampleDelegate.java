/*
 * Installs the example content: it copies the example template into the project, places
 * dictionary.xml under daoflex.conf, and refreshes the workspace. If the generation options ask
 * for a database install, it finds the connection profile .properties file under the project
 * settings and reads driverId from it. It then runs scripts/install.xml through Ant, using that
 * file for properties and the driver's JDBC jars as a classpath. I/O failures are wrapped in a
 * MyFlexException.
 */
package com.zaldetia.myflex.cdb.core.internal.facets;

import com.zaldetia.myflex.cdb.core.ExampleGenerationOptionsData;
import com.zaldetia.myflex.cdb.resources.Resources;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.common.ui.blocks.FormsCollection;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.misc.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public class InstallExampleDelegate implements IDelegate {

	public InstallExampleDelegate() {
	}

	public void execute(IProject project, IProjectFacetVersion fv,
			Object config, IProgressMonitor monitor)
			throws CoreException {
		try {
			Util.copyFiles(Resources.clearExampleTemplateFolder, project
					.getLocation().toFile(), IResource.DEPTH_INFINITE);
			// dictionary.xml is also copied to daoflex.conf/dictionary.xml under the project
			// location.
			Util.copyFile(new File(Resources.clearExampleTemplateFolder, "dictionary.xml"), 
					new File(project.getLocation().toFile(), "daoflex.conf/dictionary.xml"), 
					IResource.DEPTH_INFINITE);
			// The refresh lets the workspace see files written through java.io instead of the
			// resource API.
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			
			FormsCollection formsCollection = (FormsCollection) config;
			Form<ExampleGenerationOptionsData> generationOptions = formsCollection
				.getForm(ExampleGenerationOptionsData.class);
			ExampleGenerationOptionsData optionsData = generationOptions.getData();
			if (optionsData.getInstallDatabase()) {
				ProjectScope projectScope = new ProjectScope(project);
				File settingsLocation = projectScope.getLocation().toFile();
				// The first .properties file found in a depth-first scan of the settings folder is
				// used as the connection profile.
				File databaseProperties = findFirstDatabaseProperties(settingsLocation);
				Properties properties = new Properties();
				FileInputStream fileInputStream = new FileInputStream(databaseProperties);
				try {
					properties.load(fileInputStream);
				} finally {
					fileInputStream.close();
				}
				String driverId = properties.getProperty("driverId");
				List<File> databaseJdbcJars = Resources.getDatabaseJdbcJars(driverId);
				// Jar paths are joined with a trailing ';' after each one. Example: /x/a.jar and
				// /x/b.jar give "/x/a.jar;/x/b.jar;".
				StringBuffer buffer = new StringBuffer();
				for (File file : databaseJdbcJars) {
					buffer.append(file.getAbsolutePath()).append(";");
				}
				
				AntRunner antRunner = new AntRunner();
				antRunner.setBuildFileLocation(project.getLocation().append("scripts/install.xml").toOSString());
				// Every key in the profile, including driverId, becomes an Ant property for
				// install.xml.
				antRunner.setPropertyFiles(new String[] {databaseProperties.getAbsolutePath()});
				antRunner.setArguments(new String[] {"-Dclasspath=" + buffer.toString()});
				antRunner.run(monitor);
			}
		} catch (IOException e) {
			throw new MyFlexException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB, 16,
					"I/O error while deploying examples", e);
		}
	}

	/**
	 * Only directories and .properties files are listed. The first non-directory is returned, and
	 * directories are searched recursively in listFiles order, which is unspecified. The result is
	 * null when nothing matches or the folder cannot be listed.
	 */
	private File findFirstDatabaseProperties(File settingsLocation) {
		File[] list = settingsLocation.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.isDirectory() || pathname.getName().endsWith(".properties"))
					return true;
				return false;
			}
		});
		if(list == null)
			return null;
		for (File file : list) {
			if(!file.isDirectory())
				return file;
			else {
				File result = findFirstDatabaseProperties(new File(settingsLocation, file.getName()));
				if(result != null)
					return result;				
			}
		}
		return null;
	}
}
