/*
 * Drives the facet wizard against web projects built on the runtime type named in webProject, with
 * a server for it when asked, and records what the wizard page shows. Finishing is expected to
 * record the facet and its project preferences, while the licence gate logs one code 608 refusal
 * and the deployment steps do not run. Those steps, private methods of InstallDelegate, are then
 * called by reflection with the parameters the delegate would build. Each test reads the logged
 * list, which a platform log listener fills between the @Before and @After methods; JUnit makes a
 * new instance per test, so the list starts empty each time.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.zaldetia.myflex.common.ui.blocks.FormsCollection;
import com.zaldetia.myflex.common.web.WebProjectHelper;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyData;
import com.zaldetia.myflex.common.web.forms.RemotingTechnologyEnum;
import com.zaldetia.myflex.common.web.internal.Resources;
import com.zaldetia.myflex.common.web.internal.facets.InstallDelegate;
import com.zaldetia.myflex.stubs.web.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;
import org.eclipse.wst.common.project.facet.ui.internal.FacetWizard;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Flex web facet (com.zaldetia.myflex.common.web) added to and removed from web projects through the
 * facet wizard; the licence gate refuses its deployment steps, which are then run directly.
 */
public class WebFacetTest {

	/**
	 * The facet's label as listed in the wizard; openWizard selects the facet by this text.
	 */
	static final String FLEX_WEB = "Flex Web Project 1.0";

	/** A web project as a user makes it: the jst.web facet on a runtime of its own, with a server for that runtime when asked. */
	static IProject webProject(String name, boolean withServer) throws Exception {
		// Each project gets a runtime of its own, named after it, so the tests share neither
		// runtime nor server.
		final IRuntimeWorkingCopy runtimeCopy = ServerCore.findRuntimeType("com.zaldetia.myflex.stubs.web.runtime").createRuntime(name + " Runtime", null);
		runtimeCopy.setName(name + " Runtime");
		final IRuntime runtime = runtimeCopy.save(true, null);
		if (withServer) {
			final IServerWorkingCopy server = ServerCore.findServerType("com.zaldetia.myflex.stubs.web.server").createServer(name + " Server", null, runtime, null);
			server.setHost("127.0.0.1");
			((WebServer) server.loadAdapter(WebServer.class, null)).setHttpPort(8123);
			server.save(true, null);
		}
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		// true converts the plain project into a faceted one, so facets can be installed on it.
		final IFacetedProject facetedProject = ProjectFacetsManager.create(project, true, null);
		facetedProject.addTargetedRuntime(RuntimeManager.getRuntime(runtime.getId()), null);
		facetedProject.setPrimaryRuntime(RuntimeManager.getRuntime(runtime.getId()), null);
		facetedProject.installProjectFacet(ProjectFacetsManager.getProjectFacet("jst.web").getVersion("2.5"), null, null);
		return project;
	}

	static IProjectFacetVersion flexWeb() {
		return ProjectFacetsManager.getProjectFacet("com.zaldetia.myflex.common.web").getVersion("1.0");
	}

	/** Opens the facet wizard that "Add Project Facet..." (or "Remove Project Facet...") opens and selects the Flex web facet. */
	static WizardDialog openWizard(IProject project, IFacetedProject.Action.Type type) {
		final WizardDialog dialog = new WizardDialog(Ui.display().getActiveShell(), new FacetWizard(project, type));
		// A non-blocking open returns with the wizard shell still up, so the caller can drive its
		// controls.
		dialog.setBlockOnOpen(false);
		dialog.open();
		final org.eclipse.swt.widgets.List list = Ui.find(dialog.getShell(), org.eclipse.swt.widgets.List.class, null);
		// setSelection on an SWT List sends no event, so the Selection event is fired by hand for
		// the wizard to see the chosen facet.
		list.setSelection(list.indexOf(FLEX_WEB));
		list.notifyListeners(SWT.Selection, new Event());
		// Only installation moves on to the facet's configuration page; for removal the dialog
		// stays on the selection page, where Finish is pressed.
		if (type == IFacetedProject.Action.Type.INSTALL) {
			press(dialog, IDialogConstants.NEXT_LABEL);
		}
		return dialog;
	}

	static void press(WizardDialog dialog, String label) {
		final Button button = Ui.find(dialog.getShell(), Button.class, label);
		// notifyListeners fires even on a disabled button, so this check keeps a test from
		// finishing a wizard that a user could not finish.
		assertTrue(label, button.isEnabled());
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Types the text into the field, and leaves the field when asked: field editors take a value when a key is released or the focus is lost. */
	static void type(Text text, String value, boolean leave) {
		text.setText(value);
		// The Event carries no key or focus details; only its type is sent.
		text.notifyListeners(leave ? SWT.FocusOut : SWT.KeyUp, new Event());
	}

	/**
	 * Depth-first, each parent before its children, in getChildren order; a matching Composite
	 * such as a Group is both listed and searched.
	 */
	static <T extends Control> List<T> all(Composite composite, Class<T> type, List<T> found) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				all((Composite) child, type, found);
			}
		}
		return found;
	}

	/**
	 * Invokes the first declared method with this name, whatever its parameters, so the name must
	 * not be overloaded in the target's own class; inherited methods are not searched, and an
	 * exception thrown by the method arrives wrapped in InvocationTargetException.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static String read(IProject project, String path) throws Exception {
		return new String(Files.readAllBytes(project.getFile(path).getLocation().toFile().toPath()), "UTF-8");
	}

	/** The controls of the type on the wizard's current page, in their order. */
	static <T extends Control> List<T> onPage(WizardDialog dialog, Class<T> type) {
		// Only controls under the current page's top control are found, not the dialog's Next or
		// Finish buttons.
		return all((Composite) dialog.getCurrentPage().getControl(), type, new ArrayList<T>());
	}

	/**
	 * Every status logged during the current test, in logging order.
	 */
	final List<IStatus> logged = new ArrayList<IStatus>();

	final ILogListener listener = (status, plugin) -> logged.add(status);

	@Before
	public void listen() {
		// Added before each test so statuses logged while the project and wizard are set up are
		// caught too.
		Platform.addLogListener(listener);
	}

	@After
	public void stopListening() {
		Platform.removeLogListener(listener);
	}

	@Test
	public void addingTheFacetWithOpenAmfIsRefusedByTheGateAndItsStepsFillTheTemplateAndUnpackTheGateway() throws Exception {
		final IProject project = webProject("FlexAmf", true);
		final String shown = Ui.call(() -> {
			final WizardDialog dialog = openWizard(project, IFacetedProject.Action.Type.INSTALL);
			final StringBuilder page = new StringBuilder();
			// Builds one string of what the page shows: group titles, the texts of selected
			// buttons, the text field values and the error message, each ended by ';'.
			for (Group group : onPage(dialog, Group.class)) {
				page.append(group.getText()).append(';');
			}
			for (Button button : onPage(dialog, Button.class)) {
				page.append(button.getSelection() ? button.getText() + ';' : "");
			}
			final List<Text> texts = onPage(dialog, Text.class);
			for (Text text : texts) {
				page.append(text.getText()).append(';');
			}
			// A null error message appends "null".
			page.append(dialog.getCurrentPage().getErrorMessage()).append(';');
			// After choosing "Open AMF" the page is expected to show no error and to disable the
			// first text field, the WAR path: "nullfalse;" in the expected string.
			Ui.find(dialog.getShell(), Button.class, "Open AMF").notifyListeners(SWT.Selection, new Event());
			page.append(dialog.getCurrentPage().getErrorMessage()).append(texts.get(0).isEnabled()).append(';');
			// An absolute source folder gives the "not a relative path" error and disables Finish;
			// the relative value typed next clears both.
			type(texts.get(2), "/flex_src", false);
			page.append(dialog.getCurrentPage().getErrorMessage()).append(Ui.find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL).isEnabled());
			type(texts.get(2), "flex_src", false);
			press(dialog, IDialogConstants.FINISH_LABEL);
			return page.toString();
		});
		// Read in order: two group titles, two selected buttons, the empty WAR path and four
		// default field values, the page's first error, then the states after each change.
		assertEquals("Remoting Technology;Flex Application Settings;Use Remoting;BlazeDS;;main.mxml;flex_src;flex_libs;bin-debug;"
				+ "Path to WAR file is null;nullfalse;Main Source Folder is not a relative path: \"/flex_src\"false", shown);
		assertTrue(ProjectFacetsManager.create(project).hasProjectFacet(flexWeb()));
		assertEquals("OPEN_AMF", new ProjectScope(project).getNode("com.zaldetia.myflex.common.web").get("remotingTechnology", null));
		assertTrue(project.getFile(".settings/com.zaldetia.myflex.common.web.prefs").exists());
		// without a licence the first deployment step is refused and the next ones do not run
		final List<IStatus> refusals = logged.stream().filter(status -> status.getPlugin().equals("com.zaldetia.myflex.common.web") && status.getCode() == 608).collect(Collectors.toList());
		// The refusals are the statuses from the web plugin with code 608; exactly one means the
		// gate stopped the first step and no later step asked again.
		assertEquals(1, refusals.size());
		assertEquals("License Clear Data Builder absents: operation canceled", refusals.get(0).getMessage());
		// Neither .flexProperties nor WEB-INF/lib exists, so nothing after the refused step ran.
		assertFalse(project.getFile(".flexProperties").exists());
		assertFalse(project.getFolder("WebContent/WEB-INF/lib").exists());

		// the steps behind the gate, with the parameters the delegate takes from the project and its server
		final InstallDelegate delegate = new InstallDelegate();
		final WebProjectHelper helper = new WebProjectHelper(project);
		final String serverRoot = WebProjectHelper.calcServerRoot(helper.getServer().getHost(), helper.suggestHttpPort(null));
		assertEquals("http://127.0.0.1:8123", serverRoot);
		final Map<String, String> parameters = new HashMap<String, String>();
		// The keys are the ${...} names held in the template files; dirtyReadContextRoot is
		// expected to give the project name.
		parameters.put("${CONTEXT_ROOT}", (String) call(delegate, "dirtyReadContextRoot", project));
		parameters.put("${DEPLOY_NAME}", "FlexAmf");
		parameters.put("${SERVER_ROOT_URL}", serverRoot);
		parameters.put("${FLEX_WAR_LOCATION}", Resources.openAMFWar.getAbsolutePath());
		parameters.put("${SERVER_ROOT}", project.getFolder("WebContent").getLocation().toOSString());
		parameters.put("${SERVER_CONTEXT_ROOT}", "/FlexAmf");
		assertEquals("FlexAmf", parameters.get("${CONTEXT_ROOT}"));
		// The template files are filled first, then the WAR is unpacked into WebContent; the
		// assertions below check the output of both steps.
		call(delegate, "copyFlexProjectFiles", project, parameters, null);
		call(delegate, "unpackRemotingFiles", project, Resources.openAMFWar, null);

		final String flexProperties = read(project, ".flexProperties");
		assertTrue(flexProperties, flexProperties.contains(" flexWarLocation=\"" + Resources.openAMFWar.getAbsolutePath() + "\" serverContextRoot=\"/FlexAmf\" serverRoot=\""
				+ project.getFolder("WebContent").getLocation().toOSString() + "\" serverRootURL=\"http://127.0.0.1:8123/FlexAmf\""));
		assertTrue(read(project, ".actionScriptProperties").contains("-context-root &quot;/FlexAmf&quot;"));
		assertTrue(read(project, ".settings/org.eclipse.wst.common.component").contains("<property name=\"context-root\" value=\"FlexAmf\"/>"));
		// No "${" left in these files shows that every template key in them was replaced.
		for (String file : new String[] { ".flexProperties", ".actionScriptProperties", ".settings/org.eclipse.wst.common.component" }) {
			assertFalse(file, read(project, file).contains("${"));
		}
		assertTrue(read(project, "WebContent/WEB-INF/web.xml").contains("<servlet-class>org.openamf.DfxGateway</servlet-class>"));
		for (String jar : new String[] { "myflex-openamf", "org.openamf", "org.openamf.gateway", "com.lorrarix.remoting", "com.carbonfive.flash" }) {
			assertTrue(jar, project.getFile("WebContent/WEB-INF/lib/" + jar + "-1.0.0.jar").getLocation().toFile().isFile());
		}
		assertTrue(project.getFile("flex_src/main.mxml").getLocation().toFile().isFile());
		assertNotNull(FlexProjectManager.getActionScriptOrFlexProject(project));
		assertTrue(ProjectFacetsManager.create(project).hasProjectFacet(flexWeb()));
	}

	@Test
	public void withLcdsThePageRefusesAMissingWarAndTheUnpackStepExtractsTheUsersWar() throws Exception {
		final IProject project = webProject("FlexLcds", true);
		final File war = File.createTempFile("flex", ".war");
		// try-with-resources closes the zip, writing its directory, before the wizard is given the
		// file's path.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
			zip.putNextEntry(new ZipEntry("WEB-INF/flex/remoting-config.xml"));
			zip.write("<service id=\"remoting-service\"/>".getBytes("UTF-8"));
		}
		final String shown = Ui.call(() -> {
			final WizardDialog dialog = openWizard(project, IFacetedProject.Action.Type.INSTALL);
			Ui.find(dialog.getShell(), Button.class, "LiveCycle Data Services").notifyListeners(SWT.Selection, new Event());
			final Text path = onPage(dialog, Text.class).get(0);
			// With leave set to true the value is taken on FocusOut; the path ending in ".missing"
			// must be refused with Finish disabled.
			type(path, war.getPath() + ".missing", true);
			final String refused = dialog.getCurrentPage().getErrorMessage() + Ui.find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL).isEnabled();
			type(path, war.getPath(), true);
			press(dialog, IDialogConstants.FINISH_LABEL);
			return refused;
		});
		assertEquals("Path to WAR file does not exists: \"" + war.getPath() + ".missing\"false", shown);
		assertEquals("LCDS", new ProjectScope(project).getNode("com.zaldetia.myflex.common.web").get("remotingTechnology", null));
		// The step unpacks the user's WAR directly, and its single entry must land under
		// WebContent unchanged.
		call(new InstallDelegate(), "unpackRemotingFiles", project, war, null);
		assertEquals("<service id=\"remoting-service\"/>", read(project, "WebContent/WEB-INF/flex/remoting-config.xml"));
	}

	@Test
	public void withoutRemotingFinishIsRefusedByTheGateLikeTheOtherChoices() throws Exception {
		final IProject project = webProject("FlexNoRemoting", true);
		Ui.call(() -> {
			final WizardDialog dialog = openWizard(project, IFacetedProject.Action.Type.INSTALL);
			final Button useRemoting = Ui.find(dialog.getShell(), Button.class, "Use Remoting");
			// setSelection does not fire Selection, so the event is sent after unchecking to let
			// the page react.
			useRemoting.setSelection(false);
			useRemoting.notifyListeners(SWT.Selection, new Event());
			press(dialog, IDialogConstants.FINISH_LABEL);
			return null;
		});
		assertTrue(ProjectFacetsManager.create(project).hasProjectFacet(flexWeb()));
		// Even without remoting, finishing produces exactly one refusal.
		assertEquals(1, logged.stream().filter(status -> status.getPlugin().equals("com.zaldetia.myflex.common.web") && status.getCode() == 608).count());
	}

	@Test
	public void withoutAServerForTheProjectsRuntimeTheInstallEndsInTheHelpersAssertionShownByTheWizard() throws Exception {
		final IProject project = webProject("FlexNoServer", false);
		final boolean open = Ui.call(() -> {
			final WizardDialog dialog = openWizard(project, IFacetedProject.Action.Type.INSTALL);
			Ui.find(dialog.getShell(), Button.class, "Open AMF").notifyListeners(SWT.Selection, new Event());
			press(dialog, IDialogConstants.FINISH_LABEL);
			// A shell still open after Finish means the install failed and the wizard stayed up;
			// it is closed here so no dialog is left behind.
			final boolean stillOpen = dialog.getShell() != null && !dialog.getShell().isDisposed();
			dialog.close();
			return stillOpen;
		});
		assertTrue(open);
		assertFalse(ProjectFacetsManager.create(project).hasProjectFacet(flexWeb()));
		// the wizard's error dialog (logged in the automated mode of the tests) shows the facet core's failure
		final IStatus dialog = logged.stream().filter(status -> status.getMessage().startsWith("Add Project Facet")).findFirst().get();
		// The first child status carries the facet core's failure and its exception.
		final IStatus failure = dialog.getChildren()[0];
		assertEquals("Failed while installing Flex Web Project 1.0.", failure.getMessage());
		Throwable cause = failure.getException();
		// Walks down to the deepest cause; the second test stops at a Throwable whose cause is
		// itself, which would otherwise loop forever.
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		// Eclipse's Assert.isNotNull fails with a message starting "null argument", the root
		// failure expected when no server exists for the project's runtime.
		assertTrue(String.valueOf(cause), cause instanceof AssertionFailedException && cause.getMessage().startsWith("null argument"));
	}

	@Test
	public void removingTheFacetLeavesTheProjectAsTheFacetFrameworkLeavesIt() throws Exception {
		final IProject project = webProject("FlexRemoved", true);
		// The facet is installed through the API with OPEN_AMF set in its configuration, without
		// the wizard, so only the removal goes through the wizard.
		final FormsCollection config = (FormsCollection) flexWeb().createActionConfig(IFacetedProject.Action.Type.INSTALL, "FlexRemoved");
		config.getForm(RemotingTechnologyData.class).getData().setRemotingTechnology(RemotingTechnologyEnum.OPEN_AMF);
		ProjectFacetsManager.create(project).installProjectFacet(flexWeb(), config, null);
		// Snapshot taken before removal; equal maps afterwards mean removal changed no file except
		// the facet record that files() leaves out.
		final Map<String, String> before = files(project);
		Ui.call(() -> {
			press(openWizard(project, IFacetedProject.Action.Type.UNINSTALL), IDialogConstants.FINISH_LABEL);
			return null;
		});
		assertFalse(ProjectFacetsManager.create(project).hasProjectFacet(flexWeb()));
		assertTrue(ProjectFacetsManager.create(project).hasProjectFacet(ProjectFacetsManager.getProjectFacet("jst.web")));
		assertEquals(before, files(project));
	}

	/** The project's files and their contents, less the facet framework's own record of the installed facets. */
	static Map<String, String> files(IProject project) throws Exception {
		final Path root = project.getLocation().toFile().toPath();
		// TreeMap sorts by relative path, so a failing comparison prints both snapshots in the
		// same order.
		final Map<String, String> files = new TreeMap<String, String>();
		try (Stream<Path> paths = Files.walk(root)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Path.endsWith with a two-element path matches the last two name elements, so
				// only the facet record under .settings is skipped.
				if (Files.isRegularFile(path) && !path.endsWith(".settings/org.eclipse.wst.common.project.facet.core.xml")) {
					files.put(root.relativize(path).toString(), new String(Files.readAllBytes(path), "UTF-8"));
				}
			}
		}
		return files;
	}
}
