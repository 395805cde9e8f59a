/*
 * Installs the Clear Data Builder facet into a project, using the FormsCollection passed as
 * config. It first records the server type in the project's cdb preferences and reads the remoting
 * technology from the web preferences, falling back to the LCDS literal. It then saves the
 * database connection profile as a .properties file in the project settings folder. After that,
 * three OperationExecutor runs follow in a fixed order: copy the deployment artifacts, extend the
 * Flex library path, then create the daoflex.conf and daoflex.build folders. If any of these runs
 * is interrupted, execute returns at once, so the later runs and the nature are skipped.
 */
package com.zaldetia.myflex.cdb.core.internal.facets;

import com.adobe.flexbuilder.project.ClassPathEntryFactory;
import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IClassPathEntry;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.zaldetia.myflex.cdb.core.DatabaseConnectionData;
import com.zaldetia.myflex.cdb.core.DatabaseDrivers;
import com.zaldetia.myflex.cdb.core.DeploymentOptionsData;
import com.zaldetia.myflex.cdb.core.internal.Activator;
import com.zaldetia.myflex.cdb.resources.Resources;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.common.ui.blocks.FormsCollection;
import com.zaldetia.myflex.common.web.WebProjectHelper;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyEnum;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.core.OperationExecutor;
import org.eclipse.core.runtime.SubMonitor;
import com.zaldetia.myflex.misc.Util;
import com.zaldetia.myflex.util.Natures;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.xml.sax.SAXException;

public class InstallDelegate implements IDelegate {

	public InstallDelegate() {}

	/**
	 * The config must be a FormsCollection holding a DeploymentOptionsData form and a
	 * DatabaseConnectionData form; anything else fails at the cast or at getForm.
	 */
	public void execute(final IProject project, IProjectFacetVersion fv,
			Object config, IProgressMonitor monitor)
			throws CoreException {
		final FormsCollection formsCollection = (FormsCollection) config;
		ProjectScope projectScope = new ProjectScope(project);
		IEclipsePreferences preferencesNode = projectScope
				.getNode("com.zaldetia.myflex.cdb.core");

		DeploymentOptionsData deploymentOptions = formsCollection
				.getForm(DeploymentOptionsData.class).getData();

		// Only the preference is written here; deployDaoflex reads the server type from the form
		// again, not from this key.
		preferencesNode.put("serverType", deploymentOptions.getServerType()
				.getLiteral());

		IEclipsePreferences webPreferencesNode = projectScope
				.getNode("com.zaldetia.myflex.common.web");
		// The stored remotingTechnology value is looked up in the enum; a project with no such key
		// is treated as LCDS.
		final RemotingTechnologyEnum remotingTechnology = RemotingTechnologyEnum
				.valueOf(webPreferencesNode.get("remotingTechnology",
						RemotingTechnologyEnum.LCDS.getLiteral()));

		IPath preferencesLocation = projectScope.getLocation();

		// Save the database connection profile

		Form<DatabaseConnectionData> databaseConnectionForm = formsCollection
				.getForm(DatabaseConnectionData.class);
		// Listeners are removed before the data is changed by setDriver and stored below.
		databaseConnectionForm.removeAllListeners();
		DatabaseConnectionData connectionData = databaseConnectionForm
				.getData();
		// The driver is resolved from the stored driver id. The profile file is named after the
		// data source: a data source "orders" gives "<settings>/orders.properties", which
		// InstallExampleDelegate later finds by scanning that folder.
		connectionData.setDriver(DatabaseDrivers.findDriver(
				connectionData.getDriverId()).getDriver());
		try {
			databaseConnectionForm.store(preferencesLocation.append(
					connectionData.getDataSource() + ".properties").toFile(),
					"Database connection profile");
		} catch (IOException e) {
			// The only checked failure of store is an IOException, which is wrapped so that
			// execute can surface it.
			throw new MyFlexException("com.zaldetia.myflex.cdb.core",
					MyFlex.CAPABILITY_CDB, 5,
					"I/O error while storing database connection profile", e);
		}

		// Each step runs in its own OperationExecutor over the project. The library-path step
		// comes after deployment so that files the copy step places under WEB-INF/flex can be
		// found.
		try {
			new OperationExecutor(Activator.getDefault(),
					MyFlex.CAPABILITY_CDB, new IResource[] { project },
					"Deploying Clear Data Builder artifacts", false, true)
					.execute(new OperationExecutor.Executable<Void>() {
				public Void execute(SubMonitor monitor) throws MyFlexException {
					try {
						deployDaoflex(project, monitor, formsCollection,
								remotingTechnology);
						return null;
					} catch (CoreException e) {
						// Executable.execute may only throw MyFlexException, so the CoreException
						// is wrapped here.
						throw new MyFlexException("com.zaldetia.myflex.cdb.core",
								MyFlex.CAPABILITY_CDB,
								15,
								"Core exception while deploying", e);
					}
				}
			});
		} catch (InterruptedException e) {
			// An interrupted deployment ends the install quietly, with no library path, build
			// files or nature.
			return;
		}
		
		try {
			new OperationExecutor(Activator.getDefault(),
					MyFlex.CAPABILITY_CDB, new IResource[] { project },
					"Updating Flex Project library path", false, true)
					.execute(new OperationExecutor.Executable<Void>() {
				public Void execute(SubMonitor monitor) throws MyFlexException {
					try {
						updateFlexLibraryPath(project, remotingTechnology,
								monitor);
						return null;
					} catch (CoreException e) {
						throw new MyFlexException("com.zaldetia.myflex.cdb.core",
								MyFlex.CAPABILITY_CDB,
								15,
								"Core exception while deploying", e);
					}
				}
			});
		} catch (InterruptedException e) {
			return;
		}
		
		try {
			new OperationExecutor(Activator.getDefault(), MyFlex.CAPABILITY_CDB,
					new IResource[] { project }, "Setting up Dao Flex build files", false, true)
					.execute(new OperationExecutor.Executable<Void>() {
				public Void execute(SubMonitor monitor) throws MyFlexException {
					try {
						setupDaoflexConf(project, monitor);
						setupDaoflexBuild(project, monitor);
						return null;
					} catch (Exception e) {
						// This catches Exception so that both the IOException from copying and the
						// CoreException from folder creation are wrapped.
						throw new MyFlexException("com.zaldetia.myflex.cdb.core",
								MyFlex.CAPABILITY_CDB,
								15,
								"Core exception while deploying", e);
					}
				}
			});
		} catch (InterruptedException e) {
			return;
		}
		
		// This line is reached only when all three executor runs completed without being
		// interrupted.
		Natures.addNature(project, "com.zaldetia.myflex.cdb.core.nature");
	}

	/**
	 * Builds the new library entries and hands them to appendFlexLibrary. Only the top level of
	 * WEB-INF/flex/user_classes is scanned, for .swc and .as files. Example: a.swc, b.as and c.txt
	 * give two entries; with LCDS, fds.swc is added as a third.
	 */
	private void updateFlexLibraryPath(IProject project,
			RemotingTechnologyEnum remotingTechnology, IProgressMonitor monitor) throws CoreException {
		List<IClassPathEntry> entries = new ArrayList<IClassPathEntry>();
		IActionScriptProject flexProject = FlexProjectManager.getActionScriptOrFlexProject(project);
		
		IPath user_classes = project.getLocation().append("WebContent/WEB-INF/flex/user_classes"); 
		File dir = user_classes.makeAbsolute().toFile();
		// Scanning happens only if the path exists and is not a file; otherwise only the fds.swc
		// entry can be added.
		if(dir.exists() && !dir.isFile())
			for(File file : dir.listFiles()) {
				String name = file.getName();
				if(name.endsWith(".swc") || name.endsWith(".as")) {
					IClassPathEntry classPathEntry = 
						ClassPathEntryFactory.newEntry(IClassPathEntry.KIND_LIBRARY_FILE, 
								file.getAbsolutePath(), 
								flexProject.getProjectSettings());
					classPathEntry.setLinkType(IClassPathEntry.LINK_TYPE_INTERNAL);
					entries.add(classPathEntry);
				}
			}
		
		// The fds.swc entry is built from its path for LCDS projects only; the file's existence is
		// not checked.
		if (RemotingTechnologyEnum.LCDS.equals(remotingTechnology)) {
			IClassPathEntry fdsClassPathEntry = ClassPathEntryFactory.newEntry(
					IClassPathEntry.KIND_LIBRARY_FILE,
					project.getLocation()
							.append("WebContent/WEB-INF/flex/libs/fds.swc")
							.toOSString(), flexProject.getProjectSettings());
			fdsClassPathEntry.setLinkType(IClassPathEntry.LINK_TYPE_INTERNAL);
			entries.add(fdsClassPathEntry);
		}		
		
		appendFlexLibrary(flexProject, entries, monitor);
	}

	/**
	 * Works on a settings clone. Existing entries keep their positions and the new ones follow in
	 * list order. Example: 3 existing and 2 new give an array of 5, with the new ones at indexes 3
	 * and 4.
	 */
	private void appendFlexLibrary(IActionScriptProject flexProject,
			List<IClassPathEntry> entries, IProgressMonitor monitor) throws CoreException {

		IMutableActionScriptProjectSettings projectSettingsClone = flexProject
				.getProjectSettingsClone();
		IClassPathEntry[] libraryPath = projectSettingsClone.getLibraryPath();
		IClassPathEntry[] newLibraryPath = new IClassPathEntry[libraryPath.length
				+ entries.size()];
		System.arraycopy(libraryPath, 0, newLibraryPath, 0, libraryPath.length);
		for (int i = 0; i < entries.size(); i++) {
			newLibraryPath[libraryPath.length + i] = entries.get(i);
		}
		projectSettingsClone.setLibraryPath(newLibraryPath);
        // Changes to the clone take effect only once it is passed back through
        // setProjectDescription.
        flexProject.setProjectDescription(projectSettingsClone, monitor);
	}

	/**
	 * Every copy and XML step is gated on automaticDeployment; when it is false, only the
	 * WebProjectHelper lookup at the end runs. With it on, the steps run in order: template to the
	 * project root, then into WebContent the JOTM WAR, JDBC jars, BlazeDS, the daoflex WAR and
	 * server artifacts, and last the channel edits and context.xml.
	 */
	private void deployDaoflex(final IProject project,
			IProgressMonitor monitor, FormsCollection formsCollection,
			RemotingTechnologyEnum remotingTechnology) throws CoreException {
		Form<DatabaseConnectionData> databaseConnectionForm = formsCollection
				.getForm(DatabaseConnectionData.class);
		DeploymentOptionsData deploymentOptions = formsCollection
				.getForm(DeploymentOptionsData.class).getData();

		boolean automaticDeployment = deploymentOptions
				.getAutomaticDeployment();

		if (automaticDeployment) {
			try {
				Util.copyFiles(Resources.clearTemplateFolder, project
						.getLocation().toFile(), IResource.DEPTH_INFINITE);
			} catch (IOException e) {
				throw prepareIoWhileCopyError(e,
						"folder with clear template");
			}
		}

		// The WebContent location is turned into a java.io File, and all later copies are plain
		// file operations below it.
		File webContentFolder = project.getFile("WebContent").getLocation()
				.toFile();

		if (automaticDeployment && deploymentOptions.getDeployJotm()) {
			try {
				Util.copyFiles(Resources.jotmWar, webContentFolder,
						IResource.DEPTH_INFINITE);
			} catch (IOException e) {
				throw prepareIoWhileCopyError(e, "JOTM WAR");
			}
		}

		File webInfFolder = new File(webContentFolder, "WEB-INF");
		File webInfLibFolder = new File(webInfFolder, "lib");

		if (automaticDeployment && deploymentOptions.getDeployJdbc()) {
			// The JDBC jars are chosen by the driver id from the connection form and go into
			// WEB-INF/lib.
			List<File> databaseJdbcJars = Resources
					.getDatabaseJdbcJars(databaseConnectionForm
							.getData().getDriverId());

			try {
				Util.copyFiles(databaseJdbcJars, webInfLibFolder,
						IResource.DEPTH_INFINITE);
			} catch (IOException e) {
				throw prepareIoWhileCopyError(e,
						"Data base JDBC jars");
			}
		}

		if (automaticDeployment
				&& remotingTechnology == RemotingTechnologyEnum.BLAZE_DS) {
			try {
				Util.copyFiles(Resources.blazeDsFolder, webContentFolder,
						IResource.DEPTH_INFINITE);
			} catch (IOException e) {
				throw prepareIoWhileCopyError(e,
						"BlazeDS folder");
			}
		}

		if (automaticDeployment) {
			try {
				Util.copyFiles(Resources.daoflexWar, webContentFolder,
						IResource.DEPTH_INFINITE);
			} catch (IOException e) {
				throw prepareIoWhileCopyError(e,
						"Daoflex WAR");
			}
		}
		
		if (automaticDeployment && deploymentOptions.getDeployServerSpecific()) {
			// The server artifacts folder is selected by the literal of the chosen server type.
			File serverArtifactsFolder = Resources.getServerArtifactsFolder(deploymentOptions.getServerType().getLiteral());
			
			try {
				Util.copyFiles(serverArtifactsFolder, webContentFolder, IResource.DEPTH_INFINITE);
			} catch (IOException e) {
				throw prepareIoWhileCopyError(e,
						"folder with Server Artifacts");
			}
		}
		
		if (automaticDeployment) {
			File flexFolder = new File(webInfFolder, "flex");
			// currentFile holds the XML being edited, so each error message names the file that
			// failed.
			File currentFile = null;
			try {
				// For LCDS, data-management-config.xml gets the my-polling-amf channel;
				// remoting-config.xml gets my-amf for every remoting technology.
				if (RemotingTechnologyEnum.LCDS == remotingTechnology) {
					currentFile = new File(flexFolder,
							"data-management-config.xml");
					ChannelsXmlModifier modifier = new ChannelsXmlModifier(
							currentFile, new String[] { "my-polling-amf" });
					modifier.modify();
				}

				currentFile = new File(flexFolder, "remoting-config.xml");
				ChannelsXmlModifier modifier = new ChannelsXmlModifier(
						currentFile, new String[] { "my-amf" });
				modifier.modify();
			} catch (SAXException e) {
				// Each failure type from the channel edit, SAX, I/O or transform, is wrapped with
				// the file name.
				throw new MyFlexException(
						"com.zaldetia.myflex.cdb.core",
						MyFlex.CAPABILITY_CDB,
						12,
						"SAX parsing error while modifying channels in "
								+ currentFile, e);
			} catch (IOException e) {
				throw new MyFlexException("com.zaldetia.myflex.cdb.core",
						MyFlex.CAPABILITY_CDB,
						13,
						"I/O error while modifying channels in "
								+ currentFile, e);
			} catch (TransformerException e) {
				throw new MyFlexException(
						"com.zaldetia.myflex.cdb.core",
						MyFlex.CAPABILITY_CDB,
						14,
						"XSLT transformation error while modifying channels in "
								+ currentFile, e);
			}
		}
		
		if (automaticDeployment) {
			File serverDataSourceContextTemplate = Resources
					.getServerDataSourceContextTemplate(deploymentOptions
							.getServerType().getLiteral());
			// WebContent/META-INF/context.xml is built from the server-specific template with just
			// the one connection from the form.
			DataSourceXMLBuilder contextBuilder = new DataSourceXMLBuilder(
					serverDataSourceContextTemplate, new File(new File(
							webContentFolder, "META-INF"), "context.xml"),
					new DatabaseConnectionData[] { databaseConnectionForm.getData() });
			contextBuilder.build(monitor);
		}
		
		WebProjectHelper webProjectHelper = new WebProjectHelper(project);
		webProjectHelper.getServer().getServerType().getId();
	}

	/**
	 * Only builds the exception; each caller throws it, so the compiler sees every catch branch
	 * end in a throw.
	 */
	private MyFlexException prepareIoWhileCopyError(IOException e, String resourceDescription) {
		return new MyFlexException(
				"com.zaldetia.myflex.cdb.core",
				MyFlex.CAPABILITY_CDB,
				11,
				"I/O error while copying " + resourceDescription, e);
	}
	
	/**
	 * IFolder.create throws a CoreException if the folder already exists. If it does not, the
	 * daoflex.conf contents of the build files folder are copied in.
	 */
	private void setupDaoflexConf(IProject project, IProgressMonitor monitor)
			throws CoreException, IOException {
		IFolder confFolder = project.getFolder("daoflex.conf");
		confFolder.create(true, true, monitor);
		Util.copyFiles(new File(Resources.clearBuildFilesFolder, "daoflex.conf"),
				confFolder.getLocation().toFile(), IResource.DEPTH_INFINITE);
	}

	private void setupDaoflexBuild(IProject project, IProgressMonitor monitor)
			throws CoreException, IOException {
		// Same pattern as setupDaoflexConf, copying the single daoflex-build.xml into the new
		// folder.
		IFolder buildFolder = project.getFolder("daoflex.build");
		buildFolder.create(true, true, monitor);
		Util.copyFile(new File(Resources.clearBuildFilesFolder, "daoflex-build.xml"),
				new File(buildFolder.getLocation().toFile(), "daoflex-build.xml"),
				IResource.DEPTH_INFINITE);		
	}
}
