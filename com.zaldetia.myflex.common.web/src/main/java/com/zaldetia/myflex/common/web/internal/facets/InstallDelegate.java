/*
 * Installs the Flex web facet on a project from the forms filled in the wizard. execute saves the
 * chosen remoting technology as a project preference and picks the source of remoting files, if
 * any. It then reads the context root from the web module settings and builds placeholder values
 * from it, the matched server and WebContent's location. Next it copies the template project in,
 * rewriting placeholders in three settings files, and unpacks or copies remoting files into
 * WebContent. Each copy runs through an OperationExecutor. An InterruptedException from either
 * copy returns early and skips everything after it.
 */
package com.zaldetia.myflex.common.web.internal.facets;

import com.zaldetia.myflex.common.ui.blocks.FormsCollection;
import com.zaldetia.myflex.common.web.WebCommonsPlugin;
import com.zaldetia.myflex.common.web.WebProjectHelper;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyData;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyEnum;
import com.zaldetia.myflex.common.web.internal.Resources;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.core.OperationExecutor;
import org.eclipse.core.runtime.SubMonitor;
import com.zaldetia.myflex.misc.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.osgi.service.prefs.BackingStoreException;
import org.xml.sax.InputSource;

public class InstallDelegate implements IDelegate {
    /**
     * These paths are resolved against both the template folder and the project root. After the
     * raw copy, each project file is rewritten from its template counterpart with the placeholders
     * filled in.
     */
    private static final String[] FILES_TO_UPDATE = new String[] { 
        ".settings/org.eclipse.wst.common.component", 
        ".actionScriptProperties", 
        ".flexProperties"};
    
    /**
     * These tokens appear literally in the template files; execute maps each one to its value.
     */
    private static final String PARAM_DEPLOY_NAME = "${DEPLOY_NAME}";
    private static final String PARAM_CONTEXT_ROOT = "${CONTEXT_ROOT}";
    private static final String PARAM_SERVER_ROOT_URL = "${SERVER_ROOT_URL}";
    private static final String PARAM_SERVER_ROOT = "${SERVER_ROOT}";
    private static final String PARAM_SERVER_CONTEXT_ROOT = "${SERVER_CONTEXT_ROOT}";
    private static final String FLEX_WAR_LOCATION = "${FLEX_WAR_LOCATION}";
    
    /**
     * config must be the FormsCollection that InstallConfigFactory creates; any other object fails
     * the cast.
     */
    @SuppressWarnings("unchecked")
    public void execute(final IProject project, IProjectFacetVersion fv,
            Object config, IProgressMonitor monitor) throws CoreException {
        FormsCollection formsCollection = (FormsCollection) config;
        final RemotingTechnologyData remotingTechnologyData = formsCollection.getForm(
                RemotingTechnologyData.class).getData();
        
        // Save technology preference for this Web project        
        ProjectScope projectScope = new ProjectScope(project);
        IEclipsePreferences preferencesNode = projectScope.getNode("com.zaldetia.myflex.common.web");
        
        // Stores the enum literal, for example "BLAZE_DS", under the key "remotingTechnology" in
        // this project's preference node.
        preferencesNode.put(RemotingTechnologyData.REMOTING_TECHNOLOGY,
                remotingTechnologyData.getRemotingTechnology().getLiteral());

        try {
            // Flushing writes the preference to disk now; a backing-store failure aborts the
            // install as a MyFlexException.
            preferencesNode.flush();
        } catch (BackingStoreException e) {
            throw new MyFlexException("com.zaldetia.myflex.common.web",
                    MyFlex.CAPABILITY_MY_FLEX, 31, "Cannot store preferences: backing store error", e);
        }
        
        // Resolve remoting WAR location
        final File pathToWar;
        // Three cases. With remoting off the value is null, so the unpack step is skipped.
        // OPEN_AMF always uses the bundled WAR and ignores any user path. Other technologies use
        // the path from the form.
        if (!remotingTechnologyData.getUseRemoting()) {
            pathToWar = null;
        } else if (remotingTechnologyData.getRemotingTechnology() == RemotingTechnologyEnum.OPEN_AMF) {
            pathToWar = Resources.openAMFWar;
        } else {
            pathToWar = remotingTechnologyData.getPathToWar();
        }
        
        // The context root comes from the web module component file written by the standard web
        // facet. The same value is used as the deploy name.
        final String contextRoot = dirtyReadContextRoot(project);
        final String deployName = contextRoot;
        
        // The constructor asserts that a server matches the project's primary runtime, so the
        // install fails here without one.
        WebProjectHelper webProjectHelper = new WebProjectHelper(project);
        final String serverRoot = WebProjectHelper.calcServerRoot(
                webProjectHelper.getServer().getHost(),
                webProjectHelper.suggestHttpPort(monitor));
        
        // This absolute filesystem path of WebContent replaces ${SERVER_ROOT}.
        final String webContentPath = project.getFolder(new Path("WebContent"))
                .getLocation().toOSString();

        final Map<String, String> parameters = new HashMap<String, String>(3);
        parameters.put(PARAM_CONTEXT_ROOT, contextRoot);
        parameters.put(PARAM_DEPLOY_NAME, deployName);
        parameters.put(PARAM_SERVER_ROOT_URL, serverRoot);
        // Becomes an empty string when remoting is off, so the placeholder is still replaced.
        parameters.put(FLEX_WAR_LOCATION, pathToWar == null ? "" : pathToWar.getAbsolutePath());
        parameters.put(PARAM_SERVER_ROOT, webContentPath);
        // Built from the project name, not the context root read above; project "shop" gives
        // "/shop".
        parameters.put(PARAM_SERVER_CONTEXT_ROOT, new StringBuilder("/")
                .append(project.getName()).toString());

        // Populate common web resources
        try {
            // The template copy runs before the remoting files are unpacked into WebContent.
            new OperationExecutor(WebCommonsPlugin.getDefault(),
                    MyFlex.CAPABILITY_CDB, new IResource[] { project },
                    "Copying Flex Project Files", false, true).execute(
                    new OperationExecutor.Executable<Void>() {
                        public Void execute(SubMonitor monitor) throws MyFlexException {
                            copyFlexProjectFiles(project, parameters, monitor);
                            return null;
                        }
                    }, monitor);
        } catch (InterruptedException e) {
            // Returns quietly, so neither the remoting unpack nor the folder touches happen.
            return;
        }

        // populate Remoting technology
        if (pathToWar != null) {
            try {
                new OperationExecutor(WebCommonsPlugin.getDefault(),
                        MyFlex.CAPABILITY_CDB, new IResource[] { project },
                        "Unpacking Remoting Technology Files", false, true)
                        .execute(new OperationExecutor.Executable<Void>() {
                            public Void execute(SubMonitor monitor) throws MyFlexException {
                                unpackRemotingFiles(project, pathToWar, monitor);
                                return null;
                            }
                        }, monitor);
            } catch (InterruptedException e) {
                return;
            }
        }
        
        // Touch changed folders
        project.getFolder("WebContent").touch(monitor);
        project.getFolder("src").touch(monitor);
        project.getFolder("bin-debug").touch(monitor);
        project.getFolder("flex_src").touch(monitor);
    }

    private void copyFlexProjectFiles(IProject project,
            Map<String, String> parameters, IProgressMonitor monitor) throws MyFlexException {
        try {
            // Copies the whole template tree straight into the project's location on disk,
            // bypassing the workspace; the refresh below makes the workspace aware of it.
            Util.copyFiles(Resources.flexProjectTemplateFolder, project
                    .getLocation().toFile(), IResource.DEPTH_INFINITE);

            for (int i = 0; i < FILES_TO_UPDATE.length; i++) {
                // The template file, not the copy just made, is read. Substitution therefore
                // always starts from intact placeholders, and the output overwrites the project's
                // copy.
                applyParametersToFile(new Path(Resources.flexProjectTemplateFolder.toString()).append(FILES_TO_UPDATE[i])
                        .toFile(), project.getFile(FILES_TO_UPDATE[i])
                        .getLocation().toFile(), parameters);
            }
            
            // DEPTH_ONE refreshes the project and its direct members.
            project.refreshLocal(IResource.DEPTH_ONE, null);
            
            return;
        } catch (IOException e) {
            throw new MyFlexException("com.zaldetia.myflex.common.web", MyFlex.CAPABILITY_MY_FLEX, 29,
                    "I/O error while copying Flex project files", e);
        } catch (CoreException e) {
            throw new MyFlexException("com.zaldetia.myflex.common.web", MyFlex.CAPABILITY_MY_FLEX, 30,
                    "Core exception while copying Flex project files", e);
        }
    }

    private static void applyParametersToFile(File src, File dest,
            Map<String, String> parameters) throws IOException {
        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            // Both streams use the platform default charset. Lines are rewritten with println, so
            // line endings become the platform separator.
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(src)));
            writer = new PrintWriter(new FileOutputStream(dest));

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every parameter is applied to every line in the map's iteration order. If one
                // value contains another placeholder, whether that placeholder gets replaced
                // depends on that order.
                Iterator<Map.Entry<String, String>> entries = parameters.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, String> nextEntry = entries.next();
                    
                    line  = replace(line, nextEntry.getKey(), nextEntry.getValue());
                }

                writer.println(line);
            }

            return;
        } finally {
            try {
                // If opening the reader failed, reader or writer is still null, and the
                // NullPointerException from close is swallowed by the Throwable catch, like any
                // close error.
                reader.close();
            } catch (Throwable t) {
                // Ignore
            }

            try {
                writer.close();
            } catch (Throwable t) {
                // Ignore
            }
        }
    }

    /**
     * Replaces each occurrence of key by searching from pos after every splice. Trace: line
     * "a${X}b", key "${X}", value "v". The key is found at 1 and the line becomes "avb", then pos
     * moves to 2, and no further match gives "avb".
     */
    private static String replace(String line, String key, String value) {
        int pos = 0;
        while ((pos = line.indexOf(key, pos)) != -1) {
            line = new StringBuilder(line.substring(0, pos)).append(value)
                    .append(line.substring(pos + key.length())).toString();
            pos++;
        }

        return line;
    }
    
    private void unpackRemotingFiles(IProject project, File pathToWar,
            IProgressMonitor monitor) throws MyFlexException {
        try {
            File webContentFolder = project.getFolder(
                    "WebContent").getLocation().toFile();

            // A regular file is unpacked as an archive into WebContent; anything else, such as a
            // directory, is copied into it recursively.
            if (pathToWar.isFile())
                Util.unpack(webContentFolder.toString(), pathToWar
                        .toString(), IResource.DEPTH_INFINITE);
            else
                Util.copyFiles(pathToWar, webContentFolder, IResource.DEPTH_INFINITE);

            return;
        } catch (IOException e) {
            throw new MyFlexException("com.zaldetia.myflex.common.web", MyFlex.CAPABILITY_MY_FLEX, 31,
                    "I/O error while unpacking remoting files", e);
        }
    }

    /**
     * Evaluates an XPath string expression on the component file. If no context-root property
     * exists, the result is an empty string rather than an error.
     */
    private String dirtyReadContextRoot(IProject project) throws CoreException {
        IFile file = project.getFile(new Path(
                ".settings/org.eclipse.wst.common.component"));

        try {
            return XPathFactory
                    .newInstance()
                    .newXPath()
                    .compile(
                            "project-modules/wb-module/property[@name='context-root']/@value")
                    .evaluate(new InputSource(file.getContents()));
        } catch (XPathExpressionException e) {
            throw new MyFlexException("com.zaldetia.myflex.common.web", MyFlex.CAPABILITY_MY_FLEX, 31,
                            "Standard Web Module Facet has not been successfully installed: cant apply XPath to .settings/org.eclipse.wst.common.component",
                            e);
        }
    }
    
    /**
     * Reads the same component file, returning the source-path of the resource deployed at "/", or
     * an empty string if none is declared.
     */
    private String dirtyReadWebContent(IProject project) throws CoreException {
        IFile file = project.getFile(new Path(
                ".settings/org.eclipse.wst.common.component"));

        try {
            return XPathFactory
                    .newInstance()
                    .newXPath()
                    .compile(
                            "project-modules/wb-module/wb-resource[@deploy-path='/']/@source-path")
                    .evaluate(new InputSource(file.getContents()));
        } catch (XPathExpressionException e) {
            throw new MyFlexException("com.zaldetia.myflex.common.web", MyFlex.CAPABILITY_MY_FLEX, 31,
                            "Standard Web Module Facet has not been successfully installed: cant apply XPath to .settings/org.eclipse.wst.common.component",
                            e);
        }
    }
    
}
