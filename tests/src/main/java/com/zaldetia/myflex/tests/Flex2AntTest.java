/*
 * Tests the build-file generator on workspace projects set up with Flex project natures and
 * settings, against a temporary SDK of empty library files. flexProject builds an application or
 * library project from the settings constants. generate calls the job's private runImpl by
 * reflection, and ant parses a generated file so tests can check its targets and its text with
 * properties expanded. runAction drives BuildFileGenerateAction through a selection and collects
 * each Flex2AntJob as the job manager reports it done. setUpSdk runs before each test and points
 * the project preference flexSDK at the SDK; brokenSettingsEndInTheJobsOwnErrors removes it.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetia.myflex.core.MyFlexException;
import com.zaldetia.myflex.core.MyFlexStatus;
import com.zaldetia.myflex.fx2ant.core.Flex2AntJob;
import com.zaldetia.myflex.fx2ant.ui.internal.Fx2AntUiPlugin;
import com.zaldetia.myflex.fx2ant.ui.internal.actions.BuildFileGenerateAction;
import com.zaldetia.myflex.fx2ant.ui.internal.preferences.PreferencePage;
import com.zaldetia.myflex.fx2ant.ui.internal.preferences.PreferencesConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.ProjectHelper;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

/** Flex2Ant on Flex Builder projects (stand-in com.adobe.flexbuilder.project) with a test Flex SDK. */
public class Flex2AntTest {

	/**
	 * Main application Main.mxml with source src and output bin-debug. The library path has the
	 * SDK entry excluding framework.swc, the libs folder, framework.swc with two RSL URLs, and
	 * FxLib's library with its own RSL URL. There is one module, Mod.mxml.
	 */
	static final String APP_SETTINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<actionScriptProperties mainApplicationPath=\"Main.mxml\" version=\"3\">\n"
			+ " <compiler additionalCompilerArguments=\"-locale en_US\" outputFolderPath=\"bin-debug\" sourceFolderPath=\"src\" strict=\"true\" warn=\"true\">\n"
			+ "  <libraryPath defaultLinkType=\"1\">\n"
			+ "   <libraryPathEntry kind=\"4\" path=\"\"><excludedEntries>\n"
			+ "    <libraryPathEntry kind=\"3\" linkType=\"1\" path=\"${PROJECT_FRAMEWORKS}/libs/framework.swc\" useDefaultLinkType=\"false\"/>\n"
			+ "   </excludedEntries></libraryPathEntry>\n"
			+ "   <libraryPathEntry kind=\"1\" linkType=\"1\" path=\"libs\"/>\n"
			+ "   <libraryPathEntry kind=\"3\" linkType=\"4\" path=\"${PROJECT_FRAMEWORKS}/libs/framework.swc\" useDefaultLinkType=\"false\"><crossDomainRsls>\n"
			+ "    <crossDomainRslEntry autoExtract=\"true\" policyFileUrl=\"\" rslUrl=\"framework_3.2.0.3958.swz\"/>\n"
			+ "    <crossDomainRslEntry autoExtract=\"true\" policyFileUrl=\"\" rslUrl=\"framework_3.2.0.3958.swf\"/>\n"
			+ "   </crossDomainRsls></libraryPathEntry>\n"
			+ "   <libraryPathEntry kind=\"3\" linkType=\"3\" path=\"/FxLib/bin/FxLib.swc\" rslUrl=\"FxLib.swf\" autoExtract=\"true\"/>\n"
			+ "  </libraryPath>\n"
			+ " </compiler>\n"
			+ " <applications><application path=\"Main.mxml\"/></applications>\n"
			+ " <modules><module application=\"src/Main.mxml\" destPath=\"Mod.swf\" optimize=\"true\" sourcePath=\"src/Mod.mxml\"/></modules>\n"
			+ "</actionScriptProperties>\n";

	/**
	 * Library settings: main file FxLib.as, source src, output bin, and only the SDK on the
	 * library path.
	 */
	static final String LIB_SETTINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<actionScriptProperties mainApplicationPath=\"FxLib.as\" version=\"3\">\n"
			+ " <compiler outputFolderPath=\"bin\" sourceFolderPath=\"src\" strict=\"true\">\n"
			+ "  <libraryPath defaultLinkType=\"1\"><libraryPathEntry kind=\"4\" path=\"\"/></libraryPath>\n"
			+ " </compiler>\n"
			+ "</actionScriptProperties>\n";

	/**
	 * Includes two classes and one resource, which the library test expects in the generated
	 * config and the self-init files.
	 */
	static final String LIB_PROPERTIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<flexLibProperties includeAllClasses=\"false\" version=\"1\">\n"
			+ " <includeClasses><classEntry path=\"fx.Button\"/><classEntry path=\"fx.util.Format\"/></includeClasses>\n"
			+ " <includeResources><resourceEntry destPath=\"icon.png\" sourcePath=\"assets/icon.png\"/></includeResources>\n"
			+ " <namespaceManifests/>\n"
			+ "</flexLibProperties>\n";

	/**
	 * Static, so the SDK directory is created once and shared by every test in the JVM.
	 */
	static File sdk;

	/** A Flex SDK with blank libraries, set up as the stand-in's SDK. */
	@Before
	public void setUpSdk() throws Exception {
		// The SDK holds three empty .swc files and a minimal flex-config.xml. The generated build
		// names framework.swc and rpc.swc from this directory.
		if (sdk == null) {
			sdk = Files.createTempDirectory("flexsdk").toFile();
			new File(sdk, "frameworks/libs").mkdirs();
			for (String library : new String[] { "framework.swc", "rpc.swc", "utilities.swc" }) {
				new File(sdk, "frameworks/libs/" + library).createNewFile();
			}
			Files.write(new File(sdk, "frameworks/flex-config.xml").toPath(), "<flex-config/>".getBytes("UTF-8"));
		}
		// Set before every test because one test removes it to check the missing-SDK error.
		InstanceScope.INSTANCE.getNode("com.adobe.flexbuilder.project").put("flexSDK", sdk.getPath());
	}

	static IProject flexProject(String name, String settings, boolean library) throws Exception {
		final IProject project = CoreUtilitiesTest.project(name, ".actionScriptProperties", settings);
		final IProjectDescription description = project.getDescription();
		// Replaces any existing natures: the ActionScript nature plus either the library nature or
		// the application nature.
		description.setNatureIds(new String[] { "com.adobe.flexbuilder.project.actionscriptnature",
				library ? "com.adobe.flexbuilder.project.flexlibnature" : "com.adobe.flexbuilder.project.flexnature" });
		project.setDescription(description, null);
		// A library gets .flexLibProperties with LIB_PROPERTIES; an application gets a minimal
		// .flexProperties.
		project.getFile(library ? ".flexLibProperties" : ".flexProperties").create(
				new ByteArrayInputStream((library ? LIB_PROPERTIES : "<flexProperties flexServerType=\"0\" version=\"1\"/>").getBytes("UTF-8")), true, null);
		return project;
	}

	/** The job's work behind the licence gate. */
	static void generate(Flex2AntJob job) throws Exception {
		// runImpl is private and takes a SubMonitor. convert(null) gives a monitor that reports no
		// progress.
		final Method runImpl = Flex2AntJob.class.getDeclaredMethod("runImpl", SubMonitor.class);
		runImpl.setAccessible(true);
		try {
			runImpl.invoke(job, SubMonitor.convert(null));
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers catch the job's own exceptions, such as
			// MyFlexException or a RuntimeException.
			throw (Exception) e.getCause();
		}
	}

	static org.apache.tools.ant.Project ant(IProject project, String buildFile) {
		final org.apache.tools.ant.Project ant = new org.apache.tools.ant.Project();
		// init must come before configureProject so the standard tasks and types are defined.
		// configureProject only parses the file into targets and properties; it runs nothing.
		ant.init();
		ProjectHelper.configureProject(ant, project.getFile(buildFile).getLocation().toFile());
		return ant;
	}

	/** Runs the action on the projects and returns its jobs once they ended. */
	static List<Job> runAction(IProject... projects) throws Exception {
		final List<Job> jobs = new ArrayList<Job>();
		// Only Flex2AntJob instances are kept. The list is locked because done is called on job
		// threads while the test thread polls its size.
		final JobChangeAdapter listener = new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getJob() instanceof Flex2AntJob) {
					synchronized (jobs) {
						jobs.add(event.getJob());
					}
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			final BuildFileGenerateAction delegate = new BuildFileGenerateAction();
			// An empty Action receives the enablement the delegate sets from the selection.
			final Action action = new Action() {
			};
			delegate.selectionChanged(action, new StructuredSelection(projects));
			assertTrue(action.isEnabled());
			delegate.run(action);
			// Polls every 100 ms for at most 300 rounds (30 seconds) until one finished job per
			// project has been seen.
			for (int wait = 0; wait < 300 && jobs.size() < projects.length; wait++) {
				Thread.sleep(100);
			}
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		// Exactly one job per selected project must have finished, or the test fails here.
		assertEquals(projects.length, jobs.size());
		return jobs;
	}

	@Test
	public void applicationGetsAnAntBuildOfItsSettingsThatAntParses() throws Exception {
		final IProject lib = flexProject("FxLib", LIB_SETTINGS, true);
		final IProject app = flexProject("FxApp", APP_SETTINGS, false);
		// A job with only the project given uses its default templates.
		generate(new Flex2AntJob(app, null, null, null, null, null, null));

		final String properties = CoreUtilitiesTest.read(app, "flex2ant-build.properties");
		// FLEX_HOME is the directory from the flexSDK preference.
		assertTrue(properties, properties.contains("FLEX_HOME=" + sdk.getPath() + "\n"));
		// main.app is the main application path without its extension: "Main.mxml" gives "Main".
		assertTrue(properties, properties.contains("main.app=Main\nsrc.dir=src\noutput.dir=bin-debug\n"));
		assertTrue(app.getFile("FxApp.clearbi").getLocation().toFile().isFile());

		final org.apache.tools.ant.Project ant = ant(app, "flex2ant-build.xml");
		assertEquals("FxApp", ant.getName());
		assertTrue(ant.getTargets().keySet().toString(), ant.getTargets().keySet().containsAll(List.of("build", "clean")));
		// replaceProperties expands ${...} references with the parsed properties, so the text
		// compared contains real SDK paths.
		final String build = ant.replaceProperties(CoreUtilitiesTest.read(app, "flex2ant-build.xml"));
		final String frameworks = sdk.getPath() + "/frameworks";
		assertTrue(build, build.contains("jar=\"" + sdk.getPath() + "/lib/mxmlc.jar\""));
		assertTrue(build, build.contains("\"+flexlib=" + frameworks + "\""));
		// the SDK entry less framework.swc, which is a cross-domain RSL
		assertTrue(build, build.contains("\"-library-path+=" + frameworks + "/libs/rpc.swc\""));
		// framework.swc is excluded from the SDK entry, so it appears only as a runtime shared
		// library below.
		assertFalse(build, build.contains("\"-library-path+=" + frameworks + "/libs/framework.swc"));
		// Each RSL entry adds its rslUrl and policyFileUrl. The empty policy URLs give the empty
		// fields: swc,swz,,swf,.
		assertTrue(build, build.contains("\"-runtime-shared-library-path+=" + frameworks
				+ "/libs/framework.swc,framework_3.2.0.3958.swz,,framework_3.2.0.3958.swf,\""));
		// The workspace path /FxLib/bin/FxLib.swc is resolved to the library project's location on
		// disk, with the entry's rslUrl appended.
		assertTrue(build, build.contains("\"-runtime-shared-library-path+=" + lib.getLocation() + "/bin/FxLib.swc,FxLib.swf\""));
		assertTrue(build, build.contains("\"-library-path+=libs\""));
		assertTrue(build, build.contains("line=\"-locale en_US\""));
		assertTrue(build, build.contains("\"-output=bin-debug/Main.swf\""));
		assertTrue(build, build.contains("\"src/Main.mxml\""));

		final org.apache.tools.ant.Project modules = ant(app, "fx2ant-module-build.xml");
		// The module build has a target named after the module's source path, besides build and
		// clean.
		assertTrue(modules.getTargets().keySet().toString(), modules.getTargets().keySet().containsAll(List.of("build", "src/Mod.mxml", "clean")));
		// This file is read without expansion, so ${output.dir} stays literal.
		assertTrue(CoreUtilitiesTest.read(app, "fx2ant-module-build.xml").contains("\"-output=${output.dir}/Mod.swf\""));
	}

	@Test
	public void libraryGetsACompcBuildItsFlexConfigAndTheSelfInitFiles() throws Exception {
		final IProject lib = flexProject("FxLib", LIB_SETTINGS, true);
		generate(new Flex2AntJob(lib, null, null, null, null, null, null));

		final String config = CoreUtilitiesTest.read(lib, "lib2ant-flex-config.xml");
		// Whitespace is removed so formatting does not matter. The resource path is prefixed with
		// the source folder: assets/icon.png becomes src/assets/icon.png.
		assertTrue(config, config.replaceAll("\\s", "").contains("<include-classes><class>fx.Button</class><class>fx.util.Format</class></include-classes>"));
		assertTrue(config, config.replaceAll("\\s", "").contains("<include-file><name>icon.png</name><path>src/assets/icon.png</path></include-file>"));

		final org.apache.tools.ant.Project ant = ant(lib, "flex2ant-build.xml");
		assertTrue(ant.getTargets().containsKey("build"));
		// flex.config holds the absolute path of the generated config, which the build loads with
		// -load-config+=.
		assertEquals(lib.getFile("lib2ant-flex-config.xml").getLocation().toString(), ant.getProperty("flex.config"));
		final String build = ant.replaceProperties(CoreUtilitiesTest.read(lib, "flex2ant-build.xml"));
		assertTrue(build, build.contains("jar=\"" + sdk.getPath() + "/lib/compc.jar\""));
		assertTrue(build, build.contains("\"-load-config+=" + lib.getLocation() + "/lib2ant-flex-config.xml\""));
		assertTrue(build, build.contains("\"-output=bin/FxLib.swc\""));

		// The generated base class imports the included classes and lists them in an array. The
		// .mxml file uses this class as its root.
		final String base = CoreUtilitiesTest.read(lib, "src/BaseFxLib_flex2ant_self_init.as");
		assertTrue(base, base.contains("import fx.util.Format;"));
		assertTrue(base, base.contains("public class BaseFxLib_flex2ant_self_init extends Application"));
		assertTrue(base, base.contains("[fx.Button, fx.util.Format]"));
		assertTrue(CoreUtilitiesTest.read(lib, "src/FxLib_flex2ant_self_init.mxml").contains("<local:BaseFxLib_flex2ant_self_init xmlns:local=\"*\""));
		final String selfInit = ant(lib, "flex2ant-self-init-build.xml").replaceProperties(CoreUtilitiesTest.read(lib, "flex2ant-self-init-build.xml"));
		assertTrue(selfInit, selfInit.contains("\"-output=bin/FxLib_flex2ant_self_init.swf\""));
		assertTrue(selfInit, selfInit.contains("\"src/FxLib_flex2ant_self_init.mxml\""));
	}

	@Test
	public void actionOnSeveralProjectsRunsAJobForEachThatTheLicenceGateRefuses() throws Exception {
		final IProject lib = flexProject("FxLib", LIB_SETTINGS, true);
		final IProject app = flexProject("FxApp", APP_SETTINGS, false);
		final Action action = new Action() {
		};
		// A selection that mixes a Flex project with a plain project (no natures) leaves the
		// action disabled.
		new BuildFileGenerateAction().selectionChanged(action, new StructuredSelection(
				new Object[] { app, CoreUtilitiesTest.project("Plain", null, null) }));
		assertFalse(action.isEnabled());

		// Running through the action goes through the job's own run, which ends with cancel
		// severity and code 308, marked for reporting to the user.
		for (Job job : runAction(app, lib)) {
			final MyFlexStatus status = (MyFlexStatus) job.getResult();
			assertEquals(IStatus.CANCEL, status.getSeverity());
			assertEquals(308, status.getCode());
			assertTrue(status.isReportToUser());
		}
		// The refused jobs write no build files.
		assertFalse(app.getFile("flex2ant-build.xml").getLocation().toFile().exists());
		assertFalse(lib.getFile("flex2ant-build.xml").getLocation().toFile().exists());
	}

	@Test
	public void preferencePageStoresAnOwnTemplateThatTheActionsJobUses() throws Exception {
		final IProject app = flexProject("FxApp", APP_SETTINGS, false);
		// The template takes a MAIN_APP parameter, so for this project it writes <project
		// name="own Main"/>.
		final File own = Files.createTempDirectory("templates").resolve("own-build.xsl").toFile();
		Files.write(own.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:param name=\"MAIN_APP\"/><xsl:template match=\"/\"><project name=\"own {$MAIN_APP}\"/></xsl:template>"
				+ "</xsl:stylesheet>").getBytes("UTF-8"));
		// The four preferences changed here are reset to defaults in finally so later tests get
		// the default templates.
		final IPreferenceStore store = Fx2AntUiPlugin.getDefault().getPreferenceStore();
		try {
			Ui.call(() -> {
				final Shell shell = new Shell();
				try {
					// without a licence the page shows the licence warning
					new PreferencePage().createControl(shell);
					assertTrue(Ui.find(shell, Link.class, null).getText().startsWith("License for \"Flex2Ant\" absents."));
					shell.getChildren()[0].dispose();
					// the field editors behind the licence check
					final PreferencePage page = new PreferencePage();
					// findSpecial calls FieldEditorPreferencePage.createContents directly,
					// skipping PreferencePage's override, so the field editors are built without
					// the licence check. A private lookup is needed for that special call.
					MethodHandles.privateLookupIn(PreferencePage.class, MethodHandles.lookup()).findSpecial(FieldEditorPreferencePage.class,
							"createContents", MethodType.methodType(Control.class, Composite.class), PreferencePage.class).invoke(page, shell);
					final Button useDefault = Ui.find(shell, Button.class, "Use the default template of the application build file");
					final Text location = Ui.find(shell, Text.class, null);
					assertTrue(useDefault.getSelection());
					assertFalse(location.isEnabled());
					useDefault.setSelection(false);
					// setSelection fires no event, so the listeners are notified by hand to let
					// the editor enable the location text.
					useDefault.notifyListeners(SWT.Selection, null);
					assertTrue(location.isEnabled());
					// typed in: the editor validates when the text loses the focus
					location.setText(own.getParent());
					location.notifyListeners(SWT.FocusOut, null);
					assertFalse(page.isValid());
					location.setText(own.getPath());
					location.notifyListeners(SWT.FocusOut, null);
					assertTrue(page.isValid());
					// performOk writes the editor values to the plug-in's preference store, which
					// is checked below.
					assertTrue(page.performOk());
				} catch (Throwable e) {
					throw new Exception(e);
				} finally {
					shell.dispose();
				}
				return null;
			});
			assertFalse(store.getBoolean(PreferencesConstants.USE_DEFAULT_APP_BUILD));
			assertEquals(own.getPath(), store.getString(PreferencesConstants.TEMPLATE_APP_BUILD));
			// templates stored for the module build and the ClearBI configuration, whose default templates stay in use
			store.setValue(PreferencesConstants.TEMPLATE_MODULE_BUILD, own.getPath());
			store.setValue(PreferencesConstants.TEMPLATE_CLEARBI_CONFIG, own.getPath());

			// The action's job is refused as in the previous test. Its work is then run directly,
			// and it reads the stored templates.
			generate((Flex2AntJob) runAction(app).get(0));
		} finally {
			store.setToDefault(PreferencesConstants.USE_DEFAULT_APP_BUILD);
			store.setToDefault(PreferencesConstants.TEMPLATE_APP_BUILD);
			store.setToDefault(PreferencesConstants.TEMPLATE_MODULE_BUILD);
			store.setToDefault(PreferencesConstants.TEMPLATE_CLEARBI_CONFIG);
		}
		assertTrue(CoreUtilitiesTest.read(app, "flex2ant-build.xml").contains("<project name=\"own Main\"/>"));
		assertTrue(CoreUtilitiesTest.read(app, "fx2ant-module-build.xml").contains("mxmlc.jar"));
		assertFalse(CoreUtilitiesTest.read(app, "FxApp.clearbi").contains("<project name=\"own"));
	}

	@Test
	public void brokenSettingsEndInTheJobsOwnErrors() throws Exception {
		// Removing mainApplicationPath makes the job fail with a RuntimeException whose message
		// starts "Internal error: ".
		final IProject app = flexProject("FxApp", APP_SETTINGS.replace("mainApplicationPath=\"Main.mxml\" ", ""), false);
		try {
			generate(new Flex2AntJob(app, null, null, null, null, null, null));
			fail("no main application");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Internal error: "));
		}
		// Without the SDK preference, the job fails with a MyFlexException with code 355 and the
		// message checked below. setUpSdk restores the preference before the next test.
		InstanceScope.INSTANCE.getNode("com.adobe.flexbuilder.project").remove("flexSDK");
		try {
			generate(new Flex2AntJob(flexProject("FxApp", APP_SETTINGS, false), null, null, null, null, null, null));
			fail("no SDK");
		} catch (MyFlexException e) {
			assertEquals(355, e.getStatus().getCode());
			assertEquals("Core exception while building scripts", e.getStatus().getMessage());
		}
	}
}
