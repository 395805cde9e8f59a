package com.zaldetia.myflex.tests;

import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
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
