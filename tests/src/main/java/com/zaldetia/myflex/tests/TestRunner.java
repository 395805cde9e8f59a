package com.zaldetia.myflex.tests;

import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this bundle once the workbench is up, when the system property
 * myflex.tests.report names the report file, then closes the workbench.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		final String report = System.getProperty("myflex.tests.report");
		if (report == null) {
			return;
		}
		try (PrintStream out = new PrintStream(report, "UTF-8")) {
			// error dialogs are reported to the log, not opened: nobody answers them here
			ErrorDialog.AUTOMATED_MODE = true;
			// no automatic builds: the Clear Data Builder's builder would ask for its licence at every change
			final IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
			description.setAutoBuilding(false);
			ResourcesPlugin.getWorkspace().setDescription(description);
			// the licence gate asks whether to manage licences: answered No, as by a user without a licence,
			// who answers the question on top first
			final Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> display.addFilter(SWT.Show, event -> {
				if (event.widget instanceof Shell && "License absents".equals(((Shell) event.widget).getText())) {
					final Shell shell = (Shell) event.widget;
					display.asyncExec(new Runnable() {
						public void run() {
							if (shell.isDisposed()) {
								return;
							}
							for (Shell child : shell.getShells()) {
								if (child.isVisible()) {
									display.timerExec(100, this);
									return;
								}
							}
							Ui.find(shell, Button.class, IDialogConstants.NO_LABEL).notifyListeners(SWT.Selection, new Event());
						}
					});
				}
			}));
			final Bundle bundle = Platform.getBundle("com.zaldetia.myflex.tests");
			final List<Class<?>> classes = new ArrayList<Class<?>>();
			for (Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true); entries.hasMoreElements();) {
				final String path = entries.nextElement().getPath();
				classes.add(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.')));
			}
			// the start-up log is read before the other tests add to it
			classes.sort((a, b) -> Boolean.compare(a != HostTest.class, b != HostTest.class));
			final JUnitCore junit = new JUnitCore();
			junit.addListener(new TextListener(System.out));
			final Result result = junit.run(classes.toArray(new Class<?>[classes.size()]));
			out.println((result.wasSuccessful() ? "OK" : "FAILED") + ": " + result.getRunCount() + " in-Eclipse tests, "
					+ result.getFailureCount() + " failed");
			for (Failure failure : result.getFailures()) {
				out.println(failure.getTestHeader() + ": " + failure.getTrace());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
