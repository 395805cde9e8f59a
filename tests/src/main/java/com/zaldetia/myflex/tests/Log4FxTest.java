/*
 * Exercises the logging add-on in several ways. ToggleLoggerDependencyJob runs twice by reflection
 * on a project built by flexProject, to show that a second run adds nothing. The toggle action is
 * checked for enablement, and the same job, when scheduled, is ended by the licence gate with code
 * 508. The logger actions insert statements at an editor's caret, and ExecuteXPanelAction is run
 * normally, with its program not executable, and from a copy of the bundle in a folder whose path
 * has spaces. The logger view's browser page is read last.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldetia.myflex.log4fx.core.ToggleLoggerDependencyJob;
import com.zaldetia.myflex.log4fx.ui.internal.action.ExecuteXPanelAction;
import com.zaldetia.myflex.log4fx.ui.internal.action.LoggerImportAction;
import com.zaldetia.myflex.log4fx.ui.internal.action.LoggerLogDebugAction;
import com.zaldetia.myflex.log4fx.ui.internal.action.LoggerLogErrorAction;
import com.zaldetia.myflex.log4fx.ui.internal.action.LoggerLogFatalAction;
import com.zaldetia.myflex.log4fx.ui.internal.action.LoggerLogInfoAction;
import com.zaldetia.myflex.log4fx.ui.internal.action.LoggerLogWarnAction;
import com.zaldetia.myflex.log4fx.ui.internal.action.ToggleLoggerDependencyAction;
import com.zaldetia.myflex.log4fx.ui.internal.view.LoggerView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** Log4Fx: logging added to a Flex project, logger statements in the ActionScript editor, XPanel, the logger view. */
public class Log4FxTest {

	/**
	 * Reads the whole file as UTF-8 text.
	 */
	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static int count(String text, String part) {
		// Counts literal occurrences: Pattern.quote keeps characters such as * or . literal, and
		// the -1 limit keeps trailing empty pieces, so "a<x>b<x>" splits into ["a","b",""], giving
		// 3 - 1 = 2 where the default limit would drop the last piece and give 1.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** A Flex application project whose server root is a web application folder. */
	static IProject flexProject(String name, File serverRoot) throws Exception {
		// These folders and minimal files are what the job edits; each starts without the entries
		// the assertions later count.
		new File(serverRoot, "WEB-INF/flex").mkdirs();
		Files.write(new File(serverRoot, "WEB-INF/web.xml").toPath(), "<web-app>\n</web-app>\n".getBytes("UTF-8"));
		Files.write(new File(serverRoot, "WEB-INF/flex/remoting-config.xml").toPath(), "<service id=\"remoting-service\">\n</service>\n".getBytes("UTF-8"));
		Files.write(new File(serverRoot, "WEB-INF/flex/messaging-config.xml").toPath(), "<service id=\"message-service\">\n</service>\n".getBytes("UTF-8"));
		final IProject project = CoreUtilitiesTest.project(name, ".actionScriptProperties",
				"<actionScriptProperties mainApplicationPath=\"Main.mxml\"><compiler sourceFolderPath=\"src\"/></actionScriptProperties>");
		// serverRoot holds the absolute path of the web application folder made above.
		project.getFile(".flexProperties").create(new java.io.ByteArrayInputStream(
				("<flexProperties serverRoot=\"" + serverRoot.getAbsolutePath() + "\"/>").getBytes("UTF-8")), true, null);
		// libs and src start empty, so the files asserted there afterwards come from the job.
		project.getFolder("libs").create(true, true, null);
		project.getFolder("src").create(true, true, null);
		project.getFile("src/Main.mxml").create(new java.io.ByteArrayInputStream(
				"<mx:Application xmlns:mx=\"http://www.adobe.com/2006/mxml\">\n</mx:Application>\n".getBytes("UTF-8")), true, null);
		return project;
	}

	@Test
	public void addingLog4FxDeploysLibraryServerConfigurationAndLoggingTargetOnce() throws Exception {
		final File serverRoot = Files.createTempDirectory("webapp").toFile();
		final IProject project = flexProject("LogApp", serverRoot);
		final ToggleLoggerDependencyJob job = new ToggleLoggerDependencyJob(project);
		// runImpl is not accessible to the test, so it is reached by reflection; calling it runs
		// the job's work on this thread without scheduling the job, unlike the next test.
		final Method work = ToggleLoggerDependencyJob.class.getDeclaredMethod("runImpl", SubMonitor.class);
		work.setAccessible(true);
		work.invoke(job, SubMonitor.convert(null));
		// The second run is why every count below must still be exactly 1.
		work.invoke(job, SubMonitor.convert(null));

		assertTrue(project.getFile("libs/Log4Flex.swc").exists());
		assertTrue(project.getFile("src/Log4FlexLoggingTarget.mxml").exists());
		assertTrue(project.getFile("src/RemoteLogReceiver.mxml").exists());
		final String main = read(project.getFile("src/Main.mxml").getLocation().toFile());
		assertEquals(main, 1, count(main, "<Log4FlexLoggingTarget xmlns=\"*\""));
		final String webXml = read(new File(serverRoot, "WEB-INF/web.xml"));
		assertEquals(webXml, 1, count(webXml, "<servlet-class>flex.messaging.MessageBrokerServlet</servlet-class>"));
		assertEquals(webXml, 1, count(webXml, "<url-pattern>/messagebroker/*</url-pattern>"));
		assertEquals(1, count(read(new File(serverRoot, "WEB-INF/flex/messaging-config.xml")), "<destination id=\"Log4Flex\"/>"));
		assertTrue(new File(serverRoot, "RemoteLogReceiver.html").isFile());
	}

	@Test
	public void theActionIsOfferedForFlexProjectsAndItsJobIsRefusedByTheLicenceGate() throws Exception {
		final IProject project = flexProject("LogGate", Files.createTempDirectory("webapp").toFile());
		// JFace Action is abstract, so an empty anonymous subclass gives the delegate something to
		// enable or disable.
		final Action action = new Action() {
		};
		final ToggleLoggerDependencyAction delegate = new ToggleLoggerDependencyAction();
		// A project made without the properties files that flexProject writes must leave the
		// action disabled.
		delegate.selectionChanged(action, new StructuredSelection(CoreUtilitiesTest.project("NotFlex", null, null)));
		assertFalse(action.isEnabled());
		delegate.selectionChanged(action, new StructuredSelection(project));
		assertTrue(action.isEnabled());

		final ToggleLoggerDependencyJob job = new ToggleLoggerDependencyJob(project);
		job.schedule();
		// join waits until the job has finished, so getResult is set when it is read.
		job.join();
		assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
		assertEquals(508, job.getResult().getCode());
		// No library was deployed, so the refusal came before any of the job's work.
		assertFalse(project.getFile("libs/Log4Flex.swc").exists());
	}

	@Test
	public void loggerActionsInsertTheirStatementsAtTheCaretOfTheActionScriptEditor() throws Exception {
		final IProject project = CoreUtilitiesTest.project("LogEditor", null, null);
		final String initial = "package com.acme\n{\n\tclass Logger\n}\n";
		project.getFile("Logger.as").create(new java.io.ByteArrayInputStream(initial.getBytes("UTF-8")), true, null);
		final IFile file = project.getFile("Logger.as");
		// Each row holds an action, a caret offset and the expected text. In initial, offset 0 is
		// the document start, 16 the end of the first line, 20 the start of "class" after the tab,
		// and 32 the end of the "\tclass Logger" line. At a line end the statement goes on a new
		// line with that line's indent ("\n\t" at 32, "\n" at 16), elsewhere it is inserted as is,
		// and the import row names the logger "com.acme.Logger" after the package and class.
		final Object[][] runs = {
			{ new LoggerImportAction(), 32, initial.substring(0, 32) + "\n\timport mx.logging.Log;\n\timport mx.logging.ILogger;"
					+ "\n\tprivate var logger:ILogger = Log.getLogger(\"com.acme.Logger\");" + initial.substring(32) },
			{ new LoggerLogDebugAction(), 0, "if (Log.isDebug()) logger.debug(\"\");" + initial },
			{ new LoggerLogInfoAction(), 32, initial.substring(0, 32) + "\n\tif (Log.isInfo()) logger.info(\"\");" + initial.substring(32) },
			{ new LoggerLogWarnAction(), 16, initial.substring(0, 16) + "\nif (Log.isWarn()) logger.warn(\"\");" + initial.substring(16) },
			{ new LoggerLogErrorAction(), 20, initial.substring(0, 20) + "if (Log.isError()) logger.error(\"\");" + initial.substring(20) },
			{ new LoggerLogFatalAction(), 32, initial.substring(0, 32) + "\n\tif (Log.isFatal()) logger.fatal(\"\");" + initial.substring(32) },
		};
		Ui.call(() -> {
			final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			final ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, "com.adobe.flexbuilder.editors.actionscript.ActionScriptEditor");
			try {
				final IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				for (Object[] run : runs) {
					// Resetting the text before each run makes every expected value relative to
					// the same initial document.
					document.set(initial);
					// A zero-length selection puts the caret at the row's offset.
					editor.getSelectionProvider().setSelection(new TextSelection((Integer) run[1], 0));
					((IObjectActionDelegate) run[0]).run(null);
					// The action's class name labels a failing row.
					assertEquals(run[0].getClass().getSimpleName(), run[2], document.get());
				}
			} finally {
				// Closed without saving, so the file on disk keeps its initial content.
				page.closeEditor(editor, false);
			}
			return null;
		});
	}

	@Test
	public void executeXPanelStartsTheProgramAndLogsAProgramThatCannotRun() throws Exception {
		final File log = new File(System.getProperty("java.io.tmpdir"), "xpanel.log");
		// Deleting the output file first means its appearance can only come from this run.
		log.delete();
		final File xpanel = new File(FileLocator.resolve(Platform.getBundle("com.zaldetia.myflex.log4fx.ui").getEntry("export/XPanel.com")).getPath());
		new ExecuteXPanelAction().run(null);
		// Polls up to 100 times at 100 ms, about 10 seconds, for the started program to write its
		// output.
		for (int wait = 0; wait < 100 && !log.isFile(); wait++) {
			Thread.sleep(100);
		}
		assertTrue(read(log).contains("XPanel started with arguments:"));

		final List<IStatus> logged = new ArrayList<IStatus>();
		final ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		// With the program file no longer executable the action cannot start it, and a status from
		// the ui plugin naming XPanel.com is expected in the log instead.
		xpanel.setExecutable(false);
		try {
			new ExecuteXPanelAction().run(null);
			for (int wait = 0; wait < 100 && logged.isEmpty(); wait++) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally so the later run from the copied bundle can start the program
			// again.
			xpanel.setExecutable(true);
			Platform.removeLogListener(listener);
		}
		assertEquals("com.zaldetia.myflex.log4fx.ui", logged.get(0).getPlugin());
		assertTrue(logged.get(0).getMessage(), logged.get(0).getMessage().contains("XPanel.com"));

		// the plug-in installed in a folder whose path has spaces (under another name beside the running one)
		final Bundle log4fx = Platform.getBundle("com.zaldetia.myflex.log4fx.ui");
		final Path bundle = FileLocator.getBundleFile(log4fx).toPath();
		// Both folder names contain a space, so the copied bundle's path does too.
		final Path installed = Files.createTempDirectory("my plugins").resolve("log4fx ui");
		try (Stream<Path> files = Files.walk(bundle)) {
			// Files.walk lists each directory before its contents, so every directory is copied
			// before the files inside it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, installed.resolve(bundle.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		final File manifest = installed.resolve("META-INF/MANIFEST.MF").toFile();
		// Renaming the symbolic name lets the copy install beside the running bundle instead of
		// clashing with it.
		Files.write(manifest.toPath(), read(manifest).replace("log4fx.ui;", "log4fx.ui2;").getBytes("UTF-8"));
		installed.resolve("plugin.xml").toFile().delete();
		// A reference: location makes the framework use the copied folder in place, so the action
		// runs from the path with spaces.
		final Bundle copy = log4fx.getBundleContext().installBundle("reference:file:" + installed);
		log.delete();
		try {
			// The action class is loaded through the copy and built by reflection, so the instance
			// belongs to the copy and not to the running bundle.
			copy.start();
			((IObjectActionDelegate) copy.loadClass(ExecuteXPanelAction.class.getName()).getConstructor().newInstance()).run(null);
			for (int wait = 0; wait < 100 && !log.isFile(); wait++) {
				Thread.sleep(100);
			}
		} finally {
			// Uninstalled in finally so the copy does not remain installed for later tests.
			copy.uninstall();
		}
		assertTrue(log.isFile());
	}

	@Test
	public void loggerViewShowsItsPage() throws Exception {
		final String page = Ui.call(() -> {
			final IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			final IViewPart view = workbenchPage.showView(LoggerView.VIEW_ID);
			try {
				final Browser browser = Ui.find(view.getSite().getShell(), Browser.class, null);
				CommonUiTest.waitForPage(browser, "LocalConnectionLogReceiver_html_.html");
				return browser.getText();
			} finally {
				// Hidden in finally so the view is not left open, even when the page never loads.
				workbenchPage.hideView(view);
			}
		});
		// The page text is the failure message, shown when either the title or the swf reference
		// is missing.
		assertTrue(page, page.contains("<title>Log4Fx logger</title>") && page.contains("LocalConnectionLogReceiver.swf"));
	}
}
