package com.zaldetia.myflex.log4fx.core;

import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.core.MyFlexJob;
import com.zaldetia.myflex.log4fx.core.internal.Activator;
import com.zaldetia.myflex.misc.Util;
import com.zaldetia.myflex.misc.xml.IncXMLModifier;
import com.zaldetia.myflex.misc.xml.XMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLModifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Adds Log4Flex to a Flex project. It copies the library and two mxml components, patches the
 * server config files, and adds the logging target tag to the main application.
 */
public class ToggleLoggerDependencyJob extends MyFlexJob {
	
	private final IProject project;

	public ToggleLoggerDependencyJob(IProject project) {
		super(MessageFormat.format("Add logger dependency to {0}...", project.getName()),
			Activator.getDefault(), MyFlex.CAPABILITY_LOG4FX, project, false);
		setPriority(Job.LONG);
		this.project = project;
	}

	@Override
	protected void runImpl(SubMonitor monitor) throws MyFlexException {
		try {
			Bundle bundle = Activator.getDefault().getBundle();
	
			// Copy Log4Flex.swc into /flex_libs or /libs
			IFile libLocation;
			// flex_libs is used when it exists. Otherwise libs is chosen, whether or not that
			// folder exists.
			IFolder libFolder = project.getFolder("flex_libs");
			if (libFolder.exists()) {
				libLocation = project.getFile("/flex_libs/Log4Flex.swc");
			} else {
				libLocation = project.getFile("/libs/Log4Flex.swc");
			}
	
			// try to copy Log4Flex.swc to project
			if (! libLocation.exists()) {
				// resolve turns the bundle entry into a URL whose file part is opened as a
				// filesystem path.
				URL srcLib = FileLocator.resolve(bundle.getEntry("export/Log4Flex.swc"));
				FileInputStream srcInputStream = new FileInputStream(srcLib.getFile());
				try {
					libLocation.create(srcInputStream, true, null);
				} finally {
					Util.close(srcInputStream);
				}
			}
	
			// The server files are patched before any project file. The call returns early when
			// .flexProperties or serverRoot is missing.
			deploy2AppServer(project, bundle);
			
			// Create Log4FlexLoggingTarget.mxml into .actionScriptProperties sourceFolderPath
			IResource asProperties = project.findMember(".actionScriptProperties");		
			// The document is parsed once and shared by the mxml copy and the main application
			// lookup.
			Document docAsProperties = getDocument(asProperties);
			createLog4FlexLoggingTarget(project, docAsProperties, bundle);
	
			// add <Log4FlexLoggingTarget> into .actionScriptProperties mainApplicationPath
			File mainAppFile = getMainApp(asProperties, docAsProperties);
			// By this point the library and mxml files are already copied; throwing here does not
			// undo them.
			if(mainAppFile == null) {
				IllegalArgumentException cause = new IllegalArgumentException("No default Flex application has been found");
				throw new MyFlexException("com.zaldetia.myflex.log4fx.core", MyFlex.CAPABILITY_LOG4FX, Log4FxCodes.CODE_ERROR_INTERNAL, 
					"Can not inject reference to Log4FxLoggingTarget component", cause);
			}
			
			new MainMXMLModifier(mainAppFile).modify(IResource.DEPTH_ONE);
		} catch (Throwable th) {
			String message = MessageFormat.format("Internal error.\nCan not add Logger dependency for {0} project. Reason: {1}", project.getName(), th.getMessage());
			throw new MyFlexException("com.zaldetia.myflex.log4fx.core", MyFlex.CAPABILITY_LOG4FX, Log4FxCodes.CODE_ERROR_INTERNAL, 
				message, th);
		} finally {
			// The refresh runs on failure too, so the workspace sees files already written.
			Util.refreshProject(project, IResource.DEPTH_INFINITE);
		}
	}

	/**
	 * Inserts a single Log4FlexLoggingTarget element under mx:Application.
	 */
	class MainMXMLModifier extends XMLModifier {

		public MainMXMLModifier(File file) throws Exception {
			super(file, "mx:Application", "Log4FlexLoggingTarget", null);
			setValues(createValues());
		}

		private List<Node> createValues() throws Exception {
			StringBuffer result = new StringBuffer();
			// The wrapper element makes the fragment a well-formed document; only the inner
			// element is taken from it.
			result.append("<loggerData>");
			result.append("<Log4FlexLoggingTarget xmlns=\"*\" />\n");
			result.append("</loggerData>");
			
			DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(result.toString().getBytes()));
			
			return getValues(doc, "Log4FlexLoggingTarget");
		}
		
		@Override
		protected boolean equalsElement(Node node1, Node node2) {
			// we have only one element to add so two nodes with the same name
			// are already enough to define a duplicate
			return true;
		}
}

	/**
	 * mainApplicationPath is relative to sourceFolderPath when that is set: "src" and "Main.mxml"
	 * give "src/Main.mxml". Returns null when the attribute is missing or the file is not in the
	 * project.
	 */
	protected File getMainApp(IResource asProperties, Document doc) throws Exception {
		String fileName = XMLModifier.getAttrValue(doc,	"actionScriptProperties", "mainApplicationPath");
		if (fileName == null) {
			return null;
		}
		
		String srcFolder = XMLModifier.getAttrValue(doc, "compiler", "sourceFolderPath");
		if (srcFolder != null) {
			fileName = srcFolder + "/" + fileName;
		}

		IResource mainApp = asProperties.getProject().findMember(fileName);
		return mainApp == null ? 
				null : 
				mainApp.getLocation().toFile();
	}

	/**
	 * Used only for web.xml; the other two includes use the two-argument form.
	 */
	private static final String[] webInfCheckContextTags = new String[] {
		"servlet-name"	
	};
	
	protected void deploy2AppServer(IProject project, Bundle bundle)
			throws IOException, Exception {
		IResource flexProperties = project.findMember(".flexProperties");
		if (flexProperties == null) {
			return;
		}

		// Get web.xml
		String serverRoot = XMLModifier.getAttrValue(getDocument(flexProperties), "flexProperties", "serverRoot");
		if (serverRoot == null) {
			return;
		}
		
		// Note: Significant dependency on web.xml place!
		File modifyFile = new File(serverRoot + "/WEB-INF/web.xml");

		URL urlInc = FileLocator.resolve(bundle.getEntry("export/server/inc/web.xml.inc"));
		File srcFile = new Path(urlInc.getFile()).toFile();

		// The copy is made before modifying and is kept only when modify returns true.
		IncXMLModifier modifier = new IncXMLModifier(modifyFile, srcFile, webInfCheckContextTags);
		File copyFile = modifier.createCopy();
		if (!modifier.modify()) {
			copyFile.delete();
		}

		// Get remoting-config.xml
		// Note: Significant dependency on remoting-config.xml place!
		modifyFile = new File(serverRoot + "/WEB-INF/flex/remoting-config.xml");

		urlInc = FileLocator.resolve(bundle.getEntry("export/server/inc/remoting-config.xml.inc"));
		srcFile = new Path(urlInc.getFile()).toFile();

		new IncXMLModifier(modifyFile, srcFile).modify();

		// Get messaging-config.xml
		// Note: Significant dependency on messaging-config.xml place!
		modifyFile = new File(serverRoot + "/WEB-INF/flex/messaging-config.xml");

		urlInc = FileLocator.resolve(bundle.getEntry("export/server/inc/messaging-config.xml.inc"));
		srcFile = new Path(urlInc.getFile()).toFile();

		new IncXMLModifier(modifyFile, srcFile).modify();

				// Copy main folder
		String srcDir = FileLocator.resolve(bundle.getEntry("export/server/copy")).getFile(); 
		// The contents of export/server/copy go into serverRoot itself.
		Util.copyFiles(new File(srcDir), new File(serverRoot), IResource.DEPTH_ONE);
		
	}


	/**
	 * Parses the file at the resource's filesystem location, so the resource must exist on disk.
	 */
	protected Document getDocument(IResource resource) throws Exception {
		DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
		return builder.parse(resource.getLocation().toFile());
	}


	/**
	 * Copies Log4FlexLoggingTarget.mxml and RemoteLogReceiver.mxml into sourceFolderPath, or into
	 * the project root when it is unset. Files that already exist are kept.
	 */
	protected void createLog4FlexLoggingTarget(IProject project, Document doc,
			Bundle bundle) throws IOException, CoreException {
		InputStream srcInputStream = null;
		try {
			String srcFolder = XMLModifier.getAttrValue(doc, "compiler", "sourceFolderPath");

			// try to copy the mxml files to [sourceFolderPath]
			
	
			// Log4FlexLoggingTarget
			String fileName = "Log4FlexLoggingTarget.mxml";
			if (srcFolder != null) {
				fileName = srcFolder + "/" + fileName;
			}
			IFile destLog4FlexLoggingTarget = project.getFile(fileName);
			if (! destLog4FlexLoggingTarget.exists()) {
				URL srcLog4FlexLoggingTarget = FileLocator.resolve(bundle.getEntry("export/Log4FlexLoggingTarget.mxml"));
				srcInputStream = new FileInputStream(srcLog4FlexLoggingTarget.getFile());
				destLog4FlexLoggingTarget.create(srcInputStream, true, null);					
				Util.close(srcInputStream);
			}
	
			
			// RemoteLogReceiver
			fileName = "RemoteLogReceiver.mxml";
			if (srcFolder != null) {
				fileName = srcFolder + "/" + fileName;
			}
			destLog4FlexLoggingTarget = project.getFile(fileName);
			if (! destLog4FlexLoggingTarget.exists()) {
				URL srcLog4FlexRemoteReceiver = FileLocator.resolve(bundle.getEntry("export/RemoteLogReceiver.mxml"));
				srcInputStream = new FileInputStream(srcLog4FlexRemoteReceiver.getFile());
				destLog4FlexLoggingTarget.create(srcInputStream, true, null);					
				Util.close(srcInputStream);
			}
		} finally {
			Util.close(srcInputStream);
		}
	}


}
