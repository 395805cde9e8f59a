package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldetia.myflex.cdb.core.internal.builder.Builder;
import com.zaldetia.myflex.cdb.core.internal.builder.Console;
import com.zaldetia.myflex.cdb.core.internal.facets.InstallDelegate;
import com.zaldetia.myflex.common.ui.action.ShortcutAction;
import com.zaldetia.myflex.common.ui.blocks.FormsCollection;
import com.zaldetia.myflex.util.Natures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.text.java.CompletionProposalCategory;
import org.eclipse.jdt.internal.ui.text.java.CompletionProposalComputerRegistry;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;
import org.eclipse.wst.common.project.facet.ui.internal.FacetWizard;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** Clear Data Builder: its facet and page with a real database, the example, the builder, the editor actions, content assist. */
public class ClearDataBuilderTest {

	/**
	 * Id of the CDB project facet; it also names the facet's configuration and version in the
	 * calls below.
	 */
	private static final String CDB = "com.zaldetia.myflex.cdb";

	/**
	 * Only projects with this nature get the daoflex Javadoc proposals, as the content assist test
	 * checks against a project without it.
	 */
	private static final String NATURE = "com.zaldetia.myflex.cdb.core.nature";

	/** A PostgreSQL cluster of the tests' own in a temporary folder, on a free port of localhost, with the role and database cdb. */
	static final class Database {
		static File folder;
		/**
		 * Stays 0 until start picks a port; after that start returns at once, so every test in the
		 * JVM shares one cluster.
		 */
		static int port;
		static String bin;

		/**
		 * Synchronized so that two callers cannot both see port 0 and set up two clusters.
		 */
		static synchronized void start() throws Exception {
			if (port != 0) {
				return;
			}
			folder = Files.createTempDirectory("cdb-postgresql").toFile();
			// The folder's entries must all be integer names, or parseInt throws. The sort is
			// numeric, so of 9 and 16 the server from 16 is used, where a text sort would pick 9.
			final List<String> versions = Arrays.asList(new File("/usr/lib/postgresql").list());
			versions.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
			bin = "/usr/lib/postgresql/" + versions.get(versions.size() - 1) + "/bin/";
			// initdb refuses root: root runs the server as the postgres user
			final List<String> user = new ArrayList<String>();
			if ("root".equals(System.getProperty("user.name"))) {
				run("chown", "postgres", folder.getPath());
				user.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
			}
			// Port 0 lets the system pick a free port. The socket is closed at once so that the
			// server can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			final String data = folder + "/data";
			// Socket connections are trusted, so psql below needs no password. TCP connections,
			// the JDBC URL's path, need the role's password, which is what lets a wrong password
			// fail in the page test.
			run(user, bin + "initdb", "-D", data, "-U", "postgres", "--auth-local=trust", "--auth-host=scram-sha-256");
			// -w waits until the server accepts connections. -k puts its socket in the temp
			// folder, which psql reaches through -h.
			run(user, bin + "pg_ctl", "-D", data, "-l", folder + "/log", "-w", "-o", "-p " + port + " -k " + folder + " -c listen_addresses=localhost", "start");
			// Stops the server and removes the folder when the JVM ends; a failure there is only
			// printed.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					run(user, bin + "pg_ctl", "-D", data, "-m", "fast", "stop");
					run("rm", "-rf", folder.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
			// This password is the one connection() and the page test give as the right one.
			psql("postgres", "CREATE ROLE cdb LOGIN PASSWORD 'cdbsecret'");
			psql("postgres", "CREATE DATABASE cdb OWNER cdb");
		}

		static String url() {
			return "jdbc:postgresql://localhost:" + port + "/cdb";
		}

		/**
		 * -At prints bare values with no header or alignment, so a count comes back as "5" once
		 * trim drops the newline.
		 */
		static String psql(String database, String sql) throws Exception {
			return run(bin + "psql", "-At", "-h", folder.getPath(), "-p", String.valueOf(port), "-U", "postgres", "-d", database, "-c", sql).trim();
		}

		/**
		 * The prefix, such as runuser for root, goes before the command; an empty prefix runs the
		 * command as given.
		 */
		static String run(List<String> prefix, String... command) throws Exception {
			final List<String> line = new ArrayList<String>(prefix);
			line.addAll(Arrays.asList(command));
			return run(line.toArray(new String[line.size()]));
		}

		static String run(String... command) throws Exception {
			// Standard error is merged into the output, so a failing command's message ends up in
			// the exception.
			final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// All output is read before waitFor, so a process that fills its pipe cannot block
			// while the test waits for it.
			final String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
			if (process.waitFor() != 0) {
				throw new IllegalStateException(String.join(" ", command) + ": " + output);
			}
			return output;
		}
	}

	/** The facet runtime of a stand-in web server on localhost. */
	static org.eclipse.wst.common.project.facet.core.runtime.IRuntime runtime() throws Exception {
		// The runtime and its server are made once per workspace under the id cdb-runtime; later
		// calls reuse them.
		IRuntime runtime = ServerCore.findRuntime("cdb-runtime");
		if (runtime == null) {
			final IRuntimeWorkingCopy runtimeCopy = ServerCore.findRuntimeType("com.zaldetia.myflex.stubs.web.runtime").createRuntime("cdb-runtime", null);
			runtimeCopy.setName("CDB Web Runtime");
			runtimeCopy.setLocation(new Path(System.getProperty("java.io.tmpdir")));
			runtime = runtimeCopy.save(true, null);
			final IServerWorkingCopy server = ServerCore.findServerType("com.zaldetia.myflex.stubs.web.server").createServer("cdb-server", null, runtime, null);
			server.setHost("localhost");
			server.save(true, null);
		}
		// The facet runtime is looked up by the server runtime's id.
		return RuntimeManager.getRuntime(runtime.getId());
	}

	static IProjectFacetVersion version(String facet) {
		// jst.web is used at version 2.5; every other facet asked for here is used at 1.0.
		return ProjectFacetsManager.getProjectFacet(facet).getVersion(facet.equals("jst.web") ? "2.5" : "1.0");
	}

	static FormsCollection config(IProject project, String facet) throws Exception {
		final IFacetedProject facetedProject = ProjectFacetsManager.create(project);
		// The install action's config object is cast, so this works only for facets whose config
		// is a FormsCollection.
		return (FormsCollection) version(facet).getActionDefinition(facetedProject.getProjectFacets(), IFacetedProject.Action.Type.INSTALL)
				.createConfigObject(version(facet), project.getName());
	}

	/**
	 * A Flex web project with BlazeDS on the stand-in server: the Dynamic Web Module and Flex Web Project facets.
	 * The licence gate refuses the Flex web facet's own work: its result, a Flex Builder project, is made here.
	 */
	static IProject webProject(String name) throws Exception {
		final IProject project = CoreUtilitiesTest.project(name, null, null);
		final IFacetedProject facetedProject = ProjectFacetsManager.create(project, true, null);
		facetedProject.setTargetedRuntimes(Collections.singleton(runtime()), null);
		facetedProject.setPrimaryRuntime(runtime(), null);
		facetedProject.installProjectFacet(version("jst.web"), null, null);
		final FormsCollection web = config(project, "com.zaldetia.myflex.common.web");
		// An empty temporary file is enough as the BlazeDS war for the facet's install.
		web.getPreferenceStore().setValue("pathToWar", Files.createTempFile("blazeds", ".war").toString());
		facetedProject.installProjectFacet(version("com.zaldetia.myflex.common.web"), web, null);
		// BlazeDS is the remoting the facet stores by default; the CDB deploy steps below are
		// called with that same value.
		assertEquals("BLAZE_DS", new org.eclipse.core.resources.ProjectScope(project).getNode("com.zaldetia.myflex.common.web").get("remotingTechnology", null));

		// The file is written by hand with the source folder flex_src and the output folder
		// bin-debug.
		project.getFile(".actionScriptProperties").create(new ByteArrayInputStream(("<actionScriptProperties mainApplicationPath=\"main.mxml\">"
				+ "<compiler sourceFolderPath=\"flex_src\" outputFolderPath=\"bin-debug\"><libraryPath defaultLinkType=\"1\">"
				+ "<libraryPathEntry kind=\"4\" path=\"\"/></libraryPath></compiler></actionScriptProperties>").getBytes("UTF-8")), true, null);
		Natures.addNature(project, "com.adobe.flexbuilder.project.flexnature");
		return project;
	}

	/** Connection values of the test database in the configuration of the CDB facet. */
	static FormsCollection connection(FormsCollection config, String password) {
		// The keys are those the CDB facet page fills in; the pool name jdbc/cdb also names the
		// profile file.
		config.getPreferenceStore().setValue("driverId", "postgresql");
		config.getPreferenceStore().setValue("dataSource", "jdbc/cdb");
		config.getPreferenceStore().setValue("url", Database.url());
		config.getPreferenceStore().setValue("user", "cdb");
		config.getPreferenceStore().setValue("password", password);
		return config;
	}

	/** A Flex web project with the CDB facet: its install stores the profile; the work that the gate refuses is done directly. */
	static IProject cdbProject(String name, boolean deploy) throws Exception {
		Database.start();
		final IProject project = webProject(name);
		final FormsCollection config = connection(config(project, CDB), "cdbsecret");
		// This install stores the profile but is refused at the gate, so with deploy set the
		// refused steps are run here, in this order.
		ProjectFacetsManager.create(project).installProjectFacet(version(CDB), config, null);
		if (deploy) {
			final InstallDelegate delegate = new InstallDelegate();
			final SubMonitor monitor = SubMonitor.convert(null);
			// "BLAZE_DS" is turned into the enum constant by invoke.
			invoke(delegate, "deployDaoflex", project, monitor, config, "BLAZE_DS");
			invoke(delegate, "updateFlexLibraryPath", project, "BLAZE_DS", monitor);
			invoke(delegate, "setupDaoflexConf", project, monitor);
			invoke(delegate, "setupDaoflexBuild", project, monitor);
			Natures.addNature(project, NATURE);
			project.refreshLocal(IResource.DEPTH_INFINITE, null); // as the executor does after the work
		}
		return project;
	}

	/** Calls the method of that name; a String given for an enum parameter names the constant. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object invoke(Object target, String name, Object... args) throws Exception {
		// Only methods declared by the target's own class are searched, not inherited ones. The
		// first one with that name and number of parameters is taken.
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				for (int i = 0; i < args.length; i++) {
					final Class type = method.getParameterTypes()[i];
					// The args array is changed in place, so the caller's array then holds the
					// enum constant.
					if (type.isEnum() && args[i] instanceof String) {
						args[i] = Enum.valueOf(type, (String) args[i]);
					}
				}
				method.setAccessible(true);
				try {
					return method.invoke(target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// The method's own exception is rethrown, so callers and tests see it rather
					// than the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void write(IProject project, String path, String text) throws Exception {
		final IFile file = project.getFile(path);
		if (file.exists()) {
			// Forced, and the old contents are not kept in local history.
			file.setContents(new ByteArrayInputStream(text.getBytes("UTF-8")), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
		}
	}

	static String read(IProject project, String path) throws Exception {
		return Log4FxTest.read(project.getFile(path).getLocation().toFile());
	}

	static Properties properties(IProject project, String path) throws Exception {
		final Properties properties = new Properties();
		// Properties.load reads ISO-8859-1, so the text is encoded that way; characters outside it
		// become '?'.
		properties.load(new ByteArrayInputStream(read(project, path).getBytes("ISO-8859-1")));
		return properties;
	}

	/** The text field that follows the label. */
	static Text text(Composite composite, String label) {
		// Depth first, in child order. The field must be the very next sibling of the label; null
		// when no label has that text.
		for (Control child : composite.getChildren()) {
			if (child instanceof Label && label.equals(((Label) child).getText())) {
				final List<Control> siblings = Arrays.asList(composite.getChildren());
				return (Text) siblings.get(siblings.indexOf(child) + 1);
			}
			final Text found = child instanceof Composite ? text((Composite) child, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void type(Text text, String value) {
		text.setText(value);
		// setText alone sends only Modify; KeyUp is sent as well, as real typing would.
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	static void press(Composite shell, String button) {
		Ui.find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
	}

	/** Opens the Add Project Facet wizard, picks the facet and goes to its page. */
	static WizardDialog openFacetWizard(IProject project, String facetLabel) {
		final WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				new FacetWizard(project, IFacetedProject.Action.Type.INSTALL));
		// Open without blocking, so the test can go on driving the dialog on the UI thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The first List in the dialog is taken as the facet list.
		final org.eclipse.swt.widgets.List facets = Ui.find(dialog.getShell(), org.eclipse.swt.widgets.List.class, null);
		facets.setSelection(facets.indexOf(facetLabel));
		facets.notifyListeners(SWT.Selection, new Event());
		press(dialog.getShell(), IDialogConstants.NEXT_LABEL);
		return dialog;
	}

	@Test
	public void cdbFacetPageShowsItsDefaultsTestsTheConnectionAndTheGateRefusesTheInstallAfterTheProfileIsStored() throws Exception {
		Database.start();
		final IProject project = webProject("CdbPage");
		final List<IStatus> logged = new ArrayList<IStatus>();
		// Collects what the platform logs during the install; the gate's refusal shows up only
		// there.
		final ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			final String[] results = Ui.call(() -> {
				final WizardDialog dialog = openFacetWizard(project, "Clear Data Builder 1.0");
				final Composite shell = (Composite) dialog.getCurrentPage().getControl();
				try {
					for (String option : new String[] { "Automatic Deployment", "Deploy JOTM Transaction Manager", "Deploy JDBC jar files",
							"Deploy server specific artifacts", "Tomcat" }) {
						assertTrue(option, Ui.find(shell, Button.class, option).getSelection());
					}
					final Combo driver = Ui.find(shell, Combo.class, null);
					assertEquals("MySQL", driver.getText());
					assertEquals("[MySQL, PostgreSQL]", Arrays.toString(driver.getItems()));
					assertEquals("jdbc/<pool name>", text(shell, "Pool Name").getText());
					assertEquals("jdbc:mysql://localhost:3306/test", text(shell, "URL").getText());
					assertEquals("dba", text(shell, "User").getText());
					assertEquals("sql", text(shell, "Password").getText());

					// Index 1 is PostgreSQL; selecting it changes the URL to the PostgreSQL
					// template with port 5432.
					driver.select(1);
					driver.notifyListeners(SWT.Selection, new Event());
					assertEquals("jdbc:postgresql://localhost:5432/test", text(shell, "URL").getText());
					type(text(shell, "Pool Name"), "jdbc/cdb");
					type(text(shell, "URL"), Database.url());
					type(text(shell, "User"), "cdb");
					type(text(shell, "Password"), "wrong");
					final Button test = Ui.find(shell, Button.class, "Test Connection");
					// The test result is shown in the label that directly follows the button among
					// its siblings.
					final Label result = (Label) test.getParent().getChildren()[Arrays.asList(test.getParent().getChildren()).indexOf(test) + 1];
					test.notifyListeners(SWT.Selection, new Event());
					final String failure = result.getText();
					type(text(shell, "Password"), "cdbsecret");
					test.notifyListeners(SWT.Selection, new Event());
					final String success = result.getText();

					// Finish runs the install, which stores the profile and then is refused at the
					// gate.
					press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
					return new String[] { failure, success };
				} finally {
					if (dialog.getShell() != null) {
						dialog.close();
					}
				}
			});
			assertTrue(results[0], results[0].startsWith("Error connecting to data base: ") && results[0].contains("password authentication failed"));
			assertEquals("Connection to jdbc/cdb was estabilished successfully", results[1]);
		} finally {
			Platform.removeLogListener(listener);
		}

		// The pool name jdbc/cdb gives the profile path .settings/jdbc/cdb.properties.
		final Properties profile = properties(project, ".settings/jdbc/cdb.properties");
		assertEquals("postgresql", profile.getProperty("driverId"));
		assertEquals("org.postgresql.Driver", profile.getProperty("driver"));
		assertEquals(Database.url(), profile.getProperty("url"));
		assertEquals("cdb", profile.getProperty("user"));
		assertEquals("cdbsecret", profile.getProperty("password"));
		assertTrue(ProjectFacetsManager.create(project).hasProjectFacet(version(CDB)));
		// the first step behind the gate, deploying, is refused and the delegate stops there
		boolean refused = false;
		for (IStatus status : logged) {
			// Any status of the core plug-in with code 608 counts as the refusal.
			refused |= "com.zaldetia.myflex.cdb.core".equals(status.getPlugin()) && status.getCode() == 608;
		}
		assertTrue(logged.toString(), refused);
		// No daoflex.build folder and no nature show that no step after the refused one ran.
		assertFalse(project.getFolder("daoflex.build").exists());
		assertFalse(project.hasNature(NATURE));
	}

	@Test
	public void installingTheCdbFacetDeploysTheRuntimeWritesTheDataSourceUpdatesTheFlexLibraryPathAndAddsNatureAndBuilder() throws Exception {
		final IProject project = cdbProject("CdbDeploy", true);
		final File lib = project.getFolder("WebContent/WEB-INF/lib").getLocation().toFile();
		// Only the name prefix is checked, so any version in a jar's name passes.
		for (String jar : new String[] { "jotm-core-", "postgresql-", "flex-messaging-core-", "com.norrinex.xmlsp-", "myflex-openamf-" }) {
			assertTrue(jar, Arrays.stream(lib.list()).anyMatch(name -> name.startsWith(jar) && name.endsWith(".jar")));
		}
		// With the PostgreSQL driver chosen, no MySQL jar is deployed.
		assertFalse(Arrays.stream(lib.list()).anyMatch(name -> name.startsWith("mysql")));
		assertTrue(project.getFile("WebContent/WEB-INF/flex/user_classes/lorrarix.swc").exists());
		assertTrue(project.getFile("WebContent/WEB-INF/classes/carol.properties").exists());
		final String remoting = read(project, "WebContent/WEB-INF/flex/remoting-config.xml");
		// Whitespace is removed first, so only the markup has to match, not its layout.
		assertTrue(remoting, remoting.replaceAll("\\s", "").contains("<default-channels><channelref=\"my-amf\"/></default-channels>"));
		final String context = read(project, "WebContent/META-INF/context.xml");
		assertTrue(context, context.contains("name=\"jdbc/cdb\"") && context.contains("driverClassName=\"org.postgresql.Driver\"")
				&& context.contains("url=\"" + Database.url() + "\"") && context.contains("username=\"cdb\"") && context.contains("password=\"cdbsecret\""));
		final String settings = read(project, ".actionScriptProperties");
		// The swc must be added as a library entry under its absolute path.
		assertTrue(settings, settings.contains("kind=\"3\"") && settings.contains("linkType=\"1\"")
				&& settings.contains(project.getLocation().append("WebContent/WEB-INF/flex/user_classes/lorrarix.swc").toOSString()));
		assertTrue(project.getFile("daoflex.conf/dictionary.xml").exists());
		assertTrue(project.getFile("daoflex.build/daoflex-build.xml").exists());
		assertTrue(project.hasNature(NATURE));
		assertEquals(Builder.BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());
	}

	@Test
	public void exampleFacetAddsTheExampleAndCreatesAndFillsItsDatabaseInTheProfilesDatabase() throws Exception {
		final IProject project = cdbProject("CdbExample", false);
		// Dropped first, so the count and owner checked below come from this install alone.
		Database.psql("cdb", "DROP TABLE IF EXISTS employee");
		Ui.call(() -> {
			final WizardDialog dialog = openFacetWizard(project, "Clear Data Builder Example 1.0");
			try {
				assertTrue(Ui.find(dialog.getShell(), Button.class, "Install Example database").getSelection());
				press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
			} finally {
				if (dialog.getShell() != null) {
					dialog.close();
				}
			}
			return null;
		});
		for (String file : new String[] { "scripts/install.xml", "src/com/foo/project/Employee.java", "daoflex.conf/dictionary.xml" }) {
			assertTrue(file, project.getFile(file).exists());
		}
		assertEquals("5", Database.psql("cdb", "SELECT count(*) FROM employee"));
		// The table's owner is the profile's user cdb, not postgres.
		assertEquals("cdb", Database.psql("cdb", "SELECT tableowner FROM pg_tables WHERE tablename = 'employee'"));
	}

	/** The console's text once it shows the expected output (the console writes it asynchronously). */
	static String console(String expected) throws Exception {
		// Polls up to 100 times, 100 ms apart, about 10 s in all. It returns the last text even
		// without the expected output, and null when there is no console of that name.
		String text = null;
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if ("Clear Data Builder console".equals(console.getName())) {
				for (int wait = 0; wait < 100 && (text == null || !text.contains(expected)); wait++) {
					Thread.sleep(100);
					// The console document is read on the UI thread.
					text = Ui.call(() -> ((IOConsole) console).getDocument().get());
				}
			}
		}
		return text;
	}

	/**
	 * The class is left open, so each test closes it with "}\n" or adds methods first.
	 */
	static final String DAO = "package com.foo.project;\n\nimport java.util.List;\n\n/**\n * @daoflex:webservice pool=jdbc/cdb\n */\n"
			+ "public abstract class Employee {\n\t/**\n\t * @daoflex:sql\n\t *  sql=select * from employee\n\t */\n\tpublic abstract List getEmployees();\n";

	@Test
	public void buildGeneratesADestinationForEachDaoClassFullyAndForTheChangedSourceIncrementally() throws Exception {
		final IProject project = cdbProject("CdbBuild", true);
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Each folder is created on its own because create needs an existing parent.
		project.getFolder("src/com").create(true, true, null);
		project.getFolder("src/com/foo").create(true, true, null);
		project.getFolder("src/com/foo/project").create(true, true, null);
		write(project, "src/com/foo/project/Employee.java", DAO + "}\n");
		// Address has only the actionscript tag, so it must get no remoting destination.
		write(project, "src/com/foo/project/Address.java", "package com.foo.project;\n\n/**\n * @daoflex:actionscript\n */\npublic class Address {\n}\n");
		// a library on the project's classpath through a classpath variable
		final File lib = new File(Files.createTempDirectory("cdb-lib").toFile(), "extra.jar");
		// An empty jar is enough; only its path on the classpath is checked.
		new JarOutputStream(new FileOutputStream(lib)).close();
		JavaCore.setClasspathVariable("CDB_TEST_LIB", new Path(lib.getParent()), null);
		final IJavaProject javaProject = JavaCore.create(project);
		final List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
		classpath.add(JavaCore.newVariableEntry(new Path("CDB_TEST_LIB/extra.jar"), null, null));
		javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[classpath.size()]), null);
		final Builder builder = new Builder();
		// An empty source list builds every source; the incremental call below passes the changed
		// file instead.
		invoke(builder, "buildImpl", project, SubMonitor.convert(null), "", false);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		final String externalClasspath = properties(project, "daoflex.build/daoflex-build.properties").getProperty("external.classpath");
		// The variable entry must be resolved to the jar's absolute path, followed by the ';'
		// separator.
		assertTrue(externalClasspath, externalClasspath.contains(lib.getPath() + ";"));

		String remoting = read(project, "WebContent/WEB-INF/flex/remoting-config.xml");
		assertTrue(remoting, remoting.contains("<destination-include file-path=\"daoflex/remoting-config/com/foo/project/Employee.xml\"/>"));
		assertFalse(remoting, remoting.contains("Address"));
		assertTrue(project.getFile("WebContent/WEB-INF/classes/com/foo/project/Employee.class").exists());
		String console = console("BUILD SUCCESSFUL");
		// Two files, Employee and Address, are compiled in the full build.
		assertTrue(console, console.contains("compiling 2 source file(s)") && console.contains("DAOFlex: destination com.foo.project.Employee")
				&& console.contains("BUILD SUCCESSFUL"));

		// A one-slot array lets the listener hand out the delta. It is registered only around the
		// write, so the delta holds just that change.
		final IResourceDelta[] delta = new IResourceDelta[1];
		final IResourceChangeListener listener = event -> delta[0] = event.getDelta().findMember(project.getFullPath());
		workspace.addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
		try {
			write(project, "src/com/foo/project/Employee.java", DAO + "\n\t/**\n\t * @daoflex:sql\n\t *  sql=delete from employee\n\t */\n"
					+ "\tpublic abstract int deleteEmployees();\n}\n");
		} finally {
			workspace.removeResourceChangeListener(listener);
		}
		final Class<?> visitorClass = Class.forName(Builder.class.getName() + "$DaoflexDeltaVisitor", true, Builder.class.getClassLoader());
		// The visitor is an inner class, so its constructor's first parameter is the enclosing
		// Builder.
		final Constructor<?> constructor = visitorClass.getDeclaredConstructor(Builder.class, SubMonitor.class);
		constructor.setAccessible(true);
		final Object visitor = constructor.newInstance(builder, SubMonitor.convert(null));
		delta[0].accept((IResourceDeltaVisitor) visitor);
		final Field sources = visitorClass.getDeclaredField("sources");
		sources.setAccessible(true);
		// The visitor collects the changed source as a path relative to the project.
		assertEquals("src/com/foo/project/Employee.java", sources.get(visitor));
		project.getFile("WebContent/WEB-INF/flex/daoflex/remoting-config/com/foo/project/Employee.xml").delete(true, null);
		invoke(builder, "buildImpl", project, SubMonitor.convert(null), sources.get(visitor), false);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);

		// After the incremental build, source.file names just the changed source.
		assertEquals("src/com/foo/project/Employee.java", properties(project, "daoflex.build/daoflex-build.properties").getProperty("source.file"));
		remoting = read(project, "WebContent/WEB-INF/flex/remoting-config.xml");
		assertTrue(remoting, remoting.contains("<destination-include file-path=\"daoflex/remoting-config/com/foo/project/Employee.xml\"/>"));
		console = console("compiling 1 source file(s)");
		assertTrue(console, console.contains("compiling 1 source file(s)"));
	}

	@Test
	public void theBuildersConsoleLeavesTheStandardStreamsAsTheyAreWhenItIsFinalized() throws Exception {
		final PrintStream out = System.out;
		final PrintStream err = System.err;
		final Method finalize = Console.class.getDeclaredMethod("finalize");
		finalize.setAccessible(true);
		try {
			// A console that never started must leave System.out and System.err as they are.
			finalize.invoke(new Console("Clear Data Builder console")); // never started
			assertSame(out, System.out);
			assertSame(err, System.err);
			// started and stopped by a build, then the streams are redirected again, as the next build's console does
			final Console console = new Console("Clear Data Builder console");
			console.start();
			console.stop();
			final PrintStream next = new PrintStream(new ByteArrayOutputStream());
			// Stands for the next build's console redirecting the stream. Finalizing the stopped
			// console must not put back what it saved at start.
			System.setOut(next);
			finalize.invoke(console);
			assertSame(next, System.out);
		} finally {
			// Restored in any case, since other tests print to these streams.
			System.setOut(out);
			System.setErr(err);
		}
	}

	@Test
	public void theNineShortcutActionsInsertTheirTemplatesAtTheCaretWithTheCaretLinesIndentation() throws Exception {
		final IProject project = CoreUtilitiesTest.project("CdbShortcuts", "Employee.java", "");
		final List<IConfigurationElement> actions = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
			if ("com.zaldetia.myflex.cdb.ui.shortcutActions".equals(contribution.getAttribute("id"))) {
				assertEquals("*.java", contribution.getAttribute("nameFilter"));
				actions.addAll(Arrays.asList(contribution.getChildren("action")));
			}
		}
		// The popup contribution on *.java must hold exactly nine actions.
		assertEquals(9, actions.size());
		final String initial = "public abstract class Employee {\n\t\t\n}\n";
		// The caret goes at the end of the "\t\t" line: offset 35, just before "\n}".
		final int caret = initial.indexOf("\n}");
		Ui.call(() -> {
			final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			final ITextEditor editor = (ITextEditor) IDE.openEditor(page, project.getFile("Employee.java"), JavaUI_ID_CU_EDITOR);
			try {
				final IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				for (IConfigurationElement action : actions) {
					final ShortcutAction delegate = (ShortcutAction) action.createExecutableExtension("class");
					final String[] lines = (String[]) invoke(delegate, "getText");
					final StringBuilder inserted = new StringBuilder();
					for (String line : lines) {
						// Each template line is expected on a new line with the caret line's two
						// tabs in front.
						inserted.append("\n\t\t").append(line);
					}
					document.set(initial);
					editor.getSelectionProvider().setSelection(new TextSelection(caret, 0));
					delegate.run(null);
					final String name = delegate.getClass().getSimpleName();
					assertTrue(name, inserted.indexOf("@daoflex:") > 0);
					assertEquals(name, initial.substring(0, caret) + inserted + initial.substring(caret), document.get());
					// The caret must end three characters before the end of the inserted text.
					assertEquals(name, caret + inserted.length() - 3, ((ITextSelection) editor.getSelectionProvider().getSelection()).getOffset());
				}
			} finally {
				page.closeEditor(editor, false);
			}
			return null;
		});
	}

	private static final String JavaUI_ID_CU_EDITOR = "org.eclipse.jdt.ui.CompilationUnitEditor";

	/** A Java project with a class whose Javadoc holds the given text. */
	static IFile javaSource(String name, String javadoc) throws Exception {
		final IProject project = CoreUtilitiesTest.project(name, null, null);
		final IProjectDescription description = project.getDescription();
		// Only the Java nature is set, so the CDB nature is present only where a test adds it.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		project.getFolder("src").create(true, true, null);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) }, project.getFullPath().append("bin"), null);
		write(project, "src/Dao.java", "/**\n" + javadoc + "\n */\npublic abstract class Dao {\n}\n");
		return project.getFile("src/Dao.java");
	}

	@Test
	public void javadocContentAssistOffersTheDaoflexTagsInCdbProjectsAndInsertsTheChosenOne() throws Exception {
		// The four lines are the cases below, in that order. The other project gets only the first
		// and must get no proposal.
		final IFile source = javaSource("CdbAssist", " * @dao\n * dao\n * @po\n * sq");
		Natures.addNature(source.getProject(), NATURE);
		final IFile other = javaSource("CdbAssistOther", " * @dao");
		final String[][] cases = { { " * @dao", "daoflex:sql", " * @daoflex:sql" }, { " * dao", "daoflex:sql", " * @daoflex:sql" },
				{ " * @po", "pool=", " * pool=" }, { " * sq", "sql=", " * sql=" } };
		// as in a freshly started workbench, where nothing has loaded the Clear Data Builder UI plug-in yet
		Platform.getBundle("com.zaldetia.myflex.cdb.ui").stop(Bundle.STOP_TRANSIENT);
		CompletionProposalCategory all = null;
		for (CompletionProposalCategory category : CompletionProposalComputerRegistry.getDefault().getProposalCategories()) {
			// The last category with that id is kept; if there is none, javaAll stays null.
			all = "org.eclipse.jdt.ui.javaAllProposalCategory".equals(category.getId()) ? category : all;
		}
		final CompletionProposalCategory javaAll = all;
		Ui.call(() -> {
			final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			for (IFile file : new IFile[] { source, other }) {
				final ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, JavaUI_ID_CU_EDITOR);
				try {
					final IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
					final String initial = document.get();
					final ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
					for (String[] row : file == source ? cases : new String[][] { cases[0] }) {
						document.set(initial);
						// The "\n" makes the case match a whole line. The offset is the end of
						// that line, where the user would have typed.
						final int offset = initial.indexOf(row[0] + "\n") + row[0].length();
						// as the Java editor asks them: every computer of JDT's default category for the Javadoc partition
						final List<ICompletionProposal> proposals = javaAll.computeCompletionProposals(
								new JavaContentAssistInvocationContext(viewer, offset, (IEditorPart) editor), "__java_javadoc", new SubProgressMonitor(new NullProgressMonitor(), 1));
						ICompletionProposal chosen = null;
						for (ICompletionProposal proposal : proposals) {
							// The last proposal with the expected display string is the one
							// applied.
							chosen = row[1].equals(proposal.getDisplayString()) ? proposal : chosen;
						}
						if (file == other) {
							assertNull(chosen);
							continue;
						}
						assertNotNull(row[0] + " " + proposals, chosen);
						chosen.apply(document);
						// The line checked is the one holding the offset; its index is the number
						// of lines before the offset minus one.
						final String line = document.get().split("\n")[initial.substring(0, offset).split("\n").length - 1];
						assertEquals(row[0], row[2], line);
					}
				} finally {
					page.closeEditor(editor, false);
				}
			}
			return null;
		});
	}
}
