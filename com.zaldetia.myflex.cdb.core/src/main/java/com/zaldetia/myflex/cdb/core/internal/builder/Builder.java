/*
 * Eclipse project builder that runs an Ant script over the project's Java sources and then links
 * the resulting Flex destination files into the web configuration. Each build request becomes
 * either a full build or a delta walk that gathers changed .java paths under src, and both run
 * buildImpl inside an OperationExecutor. buildImpl writes daoflex-build.properties from
 * preferences, the raw classpath and every driver's JDBC jars, runs
 * daoflex.build/daoflex-build.xml with it, then replaces the daoflex destination-include entries
 * in remoting-config, and in data-management-config under LCDS. Output goes to .daoflex-temp,
 * which is removed afterwards unless debugging.
 */
package com.zaldetia.myflex.cdb.core.internal.builder;

import com.zaldetia.myflex.cdb.core.DatabaseDriverData;
import com.zaldetia.myflex.cdb.core.DatabaseDrivers;
import com.zaldetia.myflex.cdb.core.internal.Activator;
import com.zaldetia.myflex.cdb.resources.Resources;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyEnum;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.core.OperationExecutor;
import org.eclipse.core.runtime.SubMonitor;
import com.zaldetia.myflex.misc.PathUtil;
import com.zaldetia.myflex.misc.xml.XMLBuilder;
import com.zaldetia.myflex.misc.xml.XMLModifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class Builder extends IncrementalProjectBuilder {

    /**
     * Same value as CdbConstants.BUILDER_ID.
     */
    public static final String BUILDER_ID = "com.zaldetia.myflex.cdb.core.builder";

    private final class DaoflexDeltaVisitor implements IResourceDeltaVisitor {
        /**
         * Comma-separated path list; stays empty when nothing qualifying changed.
         */
        private String sources;
        private String includes;
        private String excludes;
        private SubMonitor monitor;

        public DaoflexDeltaVisitor(SubMonitor monitor) throws CoreException {
            this.monitor = monitor;
            sources = "";
            includes = "src/**";
            excludes = ".daoflex-temp/**";

        }

        /**
         * Returning true for every delta makes the walk descend into all folders; removed
         * resources fall to the default case, so deleting a source file adds nothing.
         */
        public boolean visit(IResourceDelta delta) throws CoreException {

            IResource resource = delta.getResource();

            switch (delta.getKind()) {
            case IResourceDelta.ADDED:
                addResource(resource);
                break;
            case IResourceDelta.CHANGED:
                addResource(resource);
                break;
            default:
                break;
            }
            return true;
        }

        /**
         * Folders have no extension and are skipped here. Example: changes to src/a/A.java then
         * src/a/B.java leave sources as "src/a/A.java,src/a/B.java".
         */
        private void addResource(IResource resource) throws CoreException {
            if (!"java".equalsIgnoreCase(resource.getFileExtension()))
                return;
            String path = resource.getProjectRelativePath().toString();
            if (!new PathUtil().isInPath(path, includes, excludes))
                return;

            // The comma goes only between entries, never in front of the first.
            if (sources.length() > 0)
                sources += ",";
            sources += resource.getProjectRelativePath();
        }

        /**
         * Runs nothing when no path was collected, so edits outside src or to non-Java files
         * trigger no build.
         */
        public void build() throws CoreException {
            if (sources.length() == 0) {
                return;
            }
            buildImpl(getProject(), monitor, sources, false);
        }
    }

    /**
     * FULL_BUILD runs everything; any other kind uses the delta and falls back to a full build
     * when getDelta returns null, for example when there is no earlier build state. Returning null
     * asks for no other projects' deltas.
     */
    protected IProject[] build(final int kind, final Map args,
            final IProgressMonitor monitor) {
        if (kind == IncrementalProjectBuilder.FULL_BUILD) {
            fullBuild(monitor);
        } else {
            IResourceDelta dt = getDelta(getProject());
            if (dt == null) {
                fullBuild(monitor);
            } else {
                incrementalBuild(dt, monitor);
            }
        }
        return null;
    }

    private void fullBuild(IProgressMonitor monitor) {
        try {
            new OperationExecutor(Activator.getDefault(), MyFlex.CAPABILITY_CDB,
                    new IResource[] { getProject() },
                    "Building Clear Data Builder Project", true,
                    true).execute(new OperationExecutor.Executable<Void>() {

                        public Void execute(SubMonitor monitor) throws MyFlexException {
                            buildImpl(getProject(), SubMonitor.convert(monitor), "", false);
                            return null;
                        }
                    }, monitor);
        } catch (InterruptedException e) {
            //canceled
        }
    }

    private void incrementalBuild(final IResourceDelta delta,
            IProgressMonitor aMonitor) {
        SubMonitor monitor = SubMonitor.convert(aMonitor);
        try {
            new OperationExecutor(Activator.getDefault(), MyFlex.CAPABILITY_CDB, new IResource[] { getProject() },
                    "Incremental build of Clear Data Builder Project", true, true).execute(
                    new OperationExecutor.Executable<Void>() {
                        @Override
                        public Void execute(SubMonitor monitor) throws MyFlexException {
                            try {
                                // accept walks the whole delta tree before build() runs, so every
                                // collected path goes into a single buildImpl call.
                                final DaoflexDeltaVisitor visitor = new DaoflexDeltaVisitor(monitor);
                                delta.accept(visitor);
                                visitor.build();
                                return null;
                            } catch (CoreException e) {
                                // CoreExceptions from the visitor or the delta walk are wrapped
                                // with code 6.
                                throw new MyFlexException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB,
                                        6, "Core exception while building project", e);
                            }
                        }
                    }, monitor);
        } catch (InterruptedException e) {
            //canceled
        }
    }

    /**
     * Order matters: the console is opened first, the temp folder must exist before the properties
     * point into it, the properties file must be written before Ant reads it, and the XML
     * configuration is updated only after Ant returns.
     */
    private void buildImpl(final IProject project, final SubMonitor monitor, final String sources, boolean isIncremental) throws MyFlexException {
        Console console = null;
        IFolder tempFolder = null;
        try {
            // Started before any output; the outer finally always stops it.
            console = new Console("Clear Data Builder console");
            console.start();

            IFolder ifolder = project.getFolder("src"); 
            // listFiles gives null when src is missing or not a directory; that case and an empty
            // src both end the build with a console message before the temp folder is looked up,
            // so the finally has nothing to delete.
            File[] filesWithinSrc = ifolder.getLocation().toFile().listFiles();
            if (filesWithinSrc == null || filesWithinSrc.length == 0){
                new PrintStream(console.getOutputStream()).println("No Java Sources in <projectRoot>/src");
                return;
            }
            // Holds the output folder named by the "generated" property.
            tempFolder = project.getFolder(".daoflex-temp");
            if (!tempFolder.exists()) {

                tempFolder.create(true, true, monitor);

            }
            // The Ant script and its properties file both live in the project's daoflex.build
            // folder.
            IFile daoflexBuildXml = project.getFolder(
                    "daoflex.build").getFile(
                    "daoflex-build.xml");

            ProjectScope projectScope = new ProjectScope(project);
            IEclipsePreferences preferencesNode = projectScope.getNode("com.zaldetia.myflex.cdb.core");
            IEclipsePreferences webPreferencesNode = projectScope.getNode("com.zaldetia.myflex.common.web");

            // valueOf needs a stored constant name; a value naming no constant throws
            // IllegalArgumentException, which no catch here handles.
            String remotingTechnologyName = webPreferencesNode.get("remotingTechnology", RemotingTechnologyEnum.LCDS.getLiteral());
            RemotingTechnologyEnum remotingTechnology = RemotingTechnologyEnum.valueOf(remotingTechnologyName);
            
            IJavaProject javaProject = JavaCore.create(project);
            IVMInstall vmInstall = JavaRuntime.getVMInstall(javaProject);

            
            IFile propertyFile = project.getFolder(
                    "daoflex.build").getFile(
                    "daoflex-build.properties");
            // Rewritten on every build, so hand edits to daoflex-build.properties do not survive.
            Properties properties = new Properties();
            initializeProperties(properties, project, vmInstall, webPreferencesNode, tempFolder
                    .getLocation().toFile(), sources);

            FileOutputStream stream = new FileOutputStream(propertyFile
                    .getLocation().toFile());
            // The stream is closed even if store fails.
            try {
                properties.store(stream, "Build Properties");
            } finally {
                stream.close();
            }

            // Ant runs with basedir set to the shared clear build files folder rather than the
            // project, so every project path reaches the script through the properties file.
            AntRunner antRunner = new AntRunner();
            antRunner.addBuildLogger("org.apache.tools.ant.DefaultLogger");
            antRunner.setBuildFileLocation(daoflexBuildXml.getLocation()
                    .toFile().getAbsolutePath());
            //set bulding dir
            antRunner.setArguments(new String[] { "-Dbasedir" + "=" + Resources.clearBuildFilesFolder.getAbsolutePath() });
            antRunner.setPropertyFiles(new String[] { propertyFile
                    .getLocation().toOSString() });
            // Blocks until the script finishes; a build failure arrives as a CoreException and
            // skips the configuration steps below.
            antRunner.run(monitor);
            
            // remoting-config is always processed; data-management-config only under LCDS, and
            // DestinationsConfigurator runs on it only when
            // WEB-INF/flex/data-management-config.xml exists.
            File webContentFile = project.getLocation().append("WebContent").toFile();
            DestinationsConfigurator.configure(webContentFile, "remoting-config");
            if (remotingTechnology == RemotingTechnologyEnum.LCDS) {
                File dsConfig = new File(webContentFile, "WEB-INF/flex/data-management-config.xml");
                if (dsConfig.exists())
                    DestinationsConfigurator.configure(webContentFile, "data-management-config");
                configureXml(webContentFile, "data-management-config");
            }
            configureXml(webContentFile, "remoting-config");
        } catch (IOException e) {
            // This and the next catch convert checked failures into MyFlexException codes: 17 for
            // I/O, 6 for core errors.
            throw new MyFlexException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB, 17, "I/O error while building project", e);
        } catch (CoreException e) {
            throw new MyFlexException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB, 6, "Core exception while building project", e);
        } finally {
            // Deletion is skipped when the system property com.zaldetia.myflex.debug is "true",
            // leaving .daoflex-temp for inspection. The nested finally stops the console even if
            // deletion throws, though that MyFlexException then replaces any exception already
            // leaving the try.
            try {

                if (tempFolder != null &&
                    tempFolder.exists() &&
                    !"true".equals(System.getProperty("com.zaldetia.myflex.debug"))) {
                    try {
                        tempFolder.delete(true, monitor);
                    } catch (CoreException e) {
                        throw new MyFlexException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB, 7, "Core exception while removing temp folder", e);
                    }
                }
            } finally {
                if (console != null) {
                    console.stop();
                }
            }
        }
    }

    /**
     * Fills every property the Ant script receives: tool jar paths under the shared lib folder,
     * source selection, temp output folder, remoting flag, project locations, an external
     * classpath and a javadoc folder.
     */
    private void initializeProperties(Properties properties, IProject project, IVMInstall vmInstall, IEclipsePreferences webPreferencesNode, File tempFolder,
            String sources) throws JavaModelException {

        IPath buildLibPath = new Path(Resources.clearBuildFilesFolder.getAbsolutePath()).append("lib");

        properties.setProperty("database.path", calcDatabasePath());
        properties.setProperty("generator.path", buildLibPath
                .append("daoflex-generator.jar").toString());
        // Entries are joined with semicolons, e.g.
        // "<lib>/log4j.jar;<lib>/serializer.jar;<lib>/xalan.jar".
        properties.setProperty("utility.path", new StringBuffer().append(
                buildLibPath.append("log4j.jar")).append(";").append(
                buildLibPath.append("serializer.jar")).append(";").append(
                buildLibPath.append("xalan.jar")).toString());

        properties.setProperty("jta.path", buildLibPath.append("jotm.jar")
                .toString()
                + ";" + buildLibPath.append("jta-spec1_0_1.jar").toString());
        
        if (sources != null && sources.length() > 0) {
            properties.setProperty("source.file", sources);
        } else {
            properties.setProperty("source.file", "src/**/*.java");
        }
        // Backslashes become forward slashes: C:\ws\p\.daoflex-temp becomes
        // C:/ws/p/.daoflex-temp/gen.
        properties.setProperty("generated", tempFolder.getAbsolutePath().replace("\\", "/") + "/gen");
        // openAMF is "true" only when the stored remoting technology equals the OPEN_AMF literal;
        // a missing value falls back to the BLAZE_DS literal.
        String rt = webPreferencesNode.get("remotingTechnology", RemotingTechnologyEnum.BLAZE_DS.getLiteral());
        if (RemotingTechnologyEnum.OPEN_AMF.getLiteral().equals(rt))
            properties.setProperty("openAMF", "true");
        else
            properties.setProperty("openAMF", "false");

        properties.setProperty("daoflex.home", Resources.clearBuildFilesFolder
                .getAbsolutePath().replace("\\", "/"));
        properties.setProperty("original.jar", "services-original.jar");
        properties.setProperty("generated.jar", "services-generated.jar");

        properties.setProperty("deployment.web.root", project.getLocation()
                .append("WebContent").toString());

        properties.setProperty("java.project.root", project.getLocation()
                .toString());
        properties.setProperty("generated.test.root", project.getLocation()
                .append("test").toString());

        // Starts with the project's src folder; each library and container entry is appended with
        // a trailing semicolon, while source and project entries match no case and are left out.
        StringBuffer externalClasspath = new StringBuffer();
        externalClasspath.append(project.getLocation().append("src")).append(
                ";");
        String javadocPath = "";
        IJavaProject jp = JavaCore.create(project);
        IClasspathEntry[] entries = jp.getRawClasspath();
        for (IClasspathEntry entry : entries) {

            // Resolves variable entries to their targets; an entry that cannot be resolved is
            // skipped.
            entry = JavaCore.getResolvedClasspathEntry(entry);
            if (entry == null)
                continue;
            switch (entry.getEntryKind()) {
            case IClasspathEntry.CPE_LIBRARY: {
                String s = entry.getPath().toOSString();
                System.out.print(s);
                externalClasspath.append(s).append(";");
                break;
            }
            case IClasspathEntry.CPE_CONTAINER: {

                // Each container's own entries are listed, not the container path itself.
                IClasspathContainer c = JavaCore.getClasspathContainer(entry
                        .getPath(), jp);
                for (IClasspathEntry containerEntry : c.getClasspathEntries()) {
                    // A path without a device is prefixed with the project location and "/..",
                    // e.g. project /ws/p and entry /lib/x.jar give "/ws/p/../lib/x.jar"; paths
                    // with a device such as C: are used as is.
                    String s = containerEntry.getPath().getDevice() == null ? project
                            .getLocation().toOSString()
                            + "/.." + containerEntry.getPath().toOSString()
                            : containerEntry.getPath().toOSString();

                    // Searching stops once a javadoc folder is found, so the first container entry
                    // that leads to one decides javadoc.path; it stays empty if none does.
                    if (javadocPath.equals("")) { // find javadoc path
                        File javadocPathFile = findJavadocPath(s);
                        if (javadocPathFile != null)
                            javadocPath = javadocPathFile.getAbsolutePath()
                                    .replace('\\', '/');
                    }
                    System.out.print(s);
                    externalClasspath.append(s).append(";");
                }
                break;
            }
            }
        }
        properties.setProperty("external.classpath", externalClasspath
                .toString());
        properties.setProperty("javadoc.path", javadocPath);
    }

    /**
     * Example: for C:/jdk/jre/lib/rt.jar the walk reaches C:/jdk/jre, finds C:/jdk/bin/javadoc.exe
     * and returns C:/jdk/bin. A path that does not exist, or a tree with no such file, gives null.
     */
    private File findJavadocPath(String s) {
        // Walks up from the given path to a "jre" directory whose sibling bin folder holds javadoc.exe
        File f = new File(s);
        while (f.exists()) {
            if ("jre".equalsIgnoreCase(f.getName())) { // jre
                File javadoc = new File(f.getParentFile(), "bin/javadoc.exe");
                if (javadoc.exists())
                    return javadoc.getParentFile();
            }
            if ((f = f.getParentFile()) == null)
                break;
        }
        return null;
    }

    /**
     * Concatenates the JDBC jars of every known driver, each followed by a semicolon, e.g. two
     * jars give "/d/a.jar;/d/b.jar;". A driver file that fails to load throws
     * MyFlexRuntimeException out of the build.
     */
    private String calcDatabasePath() {
        StringBuffer databasePath = new StringBuffer();
        DatabaseDriverData[] drivers = DatabaseDrivers.getDrivers();
        for (DatabaseDriverData driverData : drivers) {
            List<File> databaseJdbcJars = Resources
                    .getDatabaseJdbcJars(driverData.getId());
            for (File jdbcJar : databaseJdbcJars) {
                databasePath.append(
                        jdbcJar.getAbsolutePath().replace("\\", "/")).append(
                        ";");
            }
        }
        return databasePath.toString();
    }

    /**
     * Removes first, then adds: every destination-include whose file-path starts with
     * daoflex/<type>/ is dropped from WEB-INF/flex/<type>.xml, then the includes from the freshly
     * built document are added, so entries for deleted files disappear.
     */
    private void configureXml(File webContentFile, String type)
            throws MyFlexException {
        try {
            Document doc = getDocument(webContentFile, type);
            if (doc == null) {
                return;
            }
            File file = new File(webContentFile, "WEB-INF/flex/" + type + ".xml");
            new DaoflexCfgRemover(file, "daoflex/" + type + "/").modify(XMLModifier.REMOVE_OP_TYPE);
            new DaoflexCfgModifier(file, doc).modify(XMLModifier.ADD_OP_TYPE);
        } catch (IOException e) {
            throw new MyFlexException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB,
                    8, "I/O error while writing in configuration file " + type, e);
        } catch (TransformerException e) {
            throw new MyFlexException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB,
                    10,
                    "Transformation error while performing XSLT for configuration file " + type, e);
        } catch (SAXException e) {
            throw new MyFlexException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB,
                    9,
                    "Parsing error while preparing configuration file " + type, e);
        }
    }

    /**
     * Builds an in-memory XML string of a <root> element holding one destination-include per XML
     * file; a missing daoflex/<configName> folder yields an empty <root>.
     */
    private Document getDocument(File webContentFile, String configName)
            throws SAXException, IOException {
        StringBuffer data = new StringBuffer(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        data.append("<root>\n");
        File srcDir = new File(webContentFile, "WEB-INF/flex/daoflex/"
                + configName);
        if (srcDir.exists()) {
            createIncludeTag(data, configName, srcDir);
        }
        data.append("</root>");
        DocumentBuilder builder = XMLBuilder.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(data.toString()
                .getBytes()));
    }

    /**
     * Recurses through folders, extending configName with each name. Example:
     * WEB-INF/flex/daoflex/remoting-config/a/Foo.xml yields <destination-include
     * file-path="daoflex/remoting-config/a/Foo.xml"/>. Files not ending in .xml, checked
     * case-insensitively, are skipped; order follows listFiles, which is unspecified.
     */
    private void createIncludeTag(final StringBuffer result,
            final String configName, final File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();

                createIncludeTag(result, configName + "/" + name, files[i]);
            }
            return;
        }
        if (!file.getName().toLowerCase().endsWith(".xml")) {
            return;
        }
        result.append("<destination-include file-path=\"daoflex/")
                .append(configName).append("\"/>\n");
    }

    /**
     * Treats two destination-include elements as equal when their file-path attributes match; both
     * are expected to carry that attribute, since a missing one leaves getNamedItem returning
     * null.
     */
    class DaoflexCfgModifier extends XMLModifier {

        public DaoflexCfgModifier(File file, Document doc) {
            super(file, "service", "destination-include", doc,
                    "destination-include");
        }

        @Override
        protected boolean equalsElement(Node node1, Node node2) {
            Node node1FilePath = node1.getAttributes().getNamedItem("file-path");
            Node node2FilePath = node2.getAttributes().getNamedItem("file-path");
            return node1FilePath.getNodeValue().equals(node2FilePath.getNodeValue());
        }
    }

    /**
     * Matches any destination-include whose file-path starts with filePathPrefix, ignoring the
     * second node; e.g. prefix daoflex/remoting-config/ matches daoflex/remoting-config/a/Foo.xml
     * but not daoflex/data-management-config/B.xml.
     */
    class DaoflexCfgRemover extends XMLModifier {

        String filePathPrefix;

        public DaoflexCfgRemover(File file, String filePathPrefix) {
            super(file, "service", "destination-include", null);
            getValues().add(null);
            this.filePathPrefix = filePathPrefix;
        }

        @Override
        protected boolean equalsElement(Node node1, Node node2) {
            Node node1FilePath = node1.getAttributes().getNamedItem("file-path");
            return node1FilePath.getNodeValue().startsWith(filePathPrefix);
        }
    }

}
