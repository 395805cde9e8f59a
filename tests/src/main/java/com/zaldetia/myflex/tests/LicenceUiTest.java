/*
 * Checks the licence UI pieces that still work while the licence manager cannot start. These are
 * the startup check's log entries, the registered preference page that throws when built, the
 * warning block whose link leads to that page, and the install dialog whose No button asks the
 * workbench to shut down. A workbench listener vetoes that shutdown so the test workbench keeps
 * running.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.license.ui.preferences.LicenseManagementPreferencePage;
import com.zaldetia.myflex.license.ui.util.InstallZaldetiaLicenseDialog;
import com.zaldetia.myflex.license.ui.util.LicenseWarningBlock;
import com.zaldetia.myflex.util.Features;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The licence UI with the placeholder key: the licence manager cannot start. */
public class LicenceUiTest {

	@Test
	public void startupRunsAtWorkbenchStartAndLogsTheLicenceCheck() throws Exception {
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.zaldetia.myflex.license.ui").getState());
		final String log = new String(Files.readAllBytes(Platform.getLogFileLocation().toFile().toPath()), "UTF-8");
		// Severity 1 is IStatus.INFO and 0 is the status code, in the "!ENTRY <plugin> <severity>
		// <code>" form of the platform log.
		assertTrue(log.contains("!ENTRY com.zaldetia.myflex.license.ui 1 0"));
		assertTrue(log.contains("Startup License Check Activated"));
		assertTrue(log.contains("Invalid public key specification."));
	}

	@Test
	public void licencePageIsRegisteredAndCannotListProductsWithoutTheLicenceManager() throws Exception {
		assertNotNull(PlatformUI.getWorkbench().getPreferenceManager().find(LicenseManagementPreferencePage.PAGE_ID));
		assertEquals("Log4Fx", Features.getFeature("com.zaldetia.logger", true).getLabel());
		Ui.call(() -> {
			final Shell shell = new Shell();
			try {
				// Building the page's controls needs the licence manager; without it createControl
				// throws the IllegalStateException checked below, and fail catches a page that
				// builds anyway.
				new LicenseManagementPreferencePage().createControl(shell);
				fail("no licence manager");
			} catch (IllegalStateException e) {
				assertEquals("LicenseManager was not initialized. Ensure bundle is started.", e.getMessage());
			} finally {
				// Disposed in finally so neither outcome leaves a shell behind.
				shell.dispose();
			}
			return null;
		});
	}

	@Test
	public void warningBlockNamesTheCapabilityAndItsLinkOpensTheLicencePage() throws Exception {
		final List<Object> opened = new ArrayList<Object>();
		Ui.call(() -> {
			final Shell shell = new Shell();
			try {
				final Composite block = (Composite) new LicenseWarningBlock(MyFlex.CAPABILITY_FX2ANT).createControl(shell);
				// The link is expected to be the block's first child.
				final Link link = (Link) block.getChildren()[0];
				assertEquals("License for \"Flex2Ant\" absents. Please, install license from <a>License Management</a> preference page.", link.getText());
				// The callback records the selected page of a PreferenceDialog, or any other
				// dialog itself, so the final assertion can tell which page opened and print
				// everything that did.
				Ui.closeDialogsLater(2000, dialog -> opened.add(dialog instanceof PreferenceDialog
						? ((PreferenceDialog) dialog).getSelectedPage() : dialog));
				// Sends the Selection event that a click on the link would send.
				link.notifyListeners(SWT.Selection, new Event());
			} finally {
				shell.dispose();
			}
			return null;
		});
		// opened.toString() is the failure message, listing what was recorded when no
		// LicenseManagementPreferencePage is among it.
		assertTrue(opened.toString(), opened.stream().anyMatch(page -> page instanceof LicenseManagementPreferencePage));
	}

	@Test
	public void installDialogWithoutALicenceFileRestartsTheWorkbench() throws Exception {
		final List<Boolean> restarts = new ArrayList<Boolean>();
		// Returning false from preShutdown vetoes the shutdown, so the workbench survives the
		// restart request; forced records how the shutdown was asked for.
		final IWorkbenchListener veto = new IWorkbenchListener() {
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				restarts.add(forced);
				return false;
			}
			public void postShutdown(IWorkbench workbench) {
			}
		};
		PlatformUI.getWorkbench().addWorkbenchListener(veto);
		try {
			Ui.call(() -> {
				final InstallZaldetiaLicenseDialog dialog = new InstallZaldetiaLicenseDialog(null, "License", "Install a license?");
				// Without blocking, open returns at once and leaves the shell up for the test to
				// press No.
				dialog.setBlockOnOpen(false);
				dialog.open();
				Ui.find(dialog.getShell(), Button.class, IDialogConstants.NO_LABEL).notifyListeners(SWT.Selection, new Event());
				return null;
			});
		} finally {
			PlatformUI.getWorkbench().removeWorkbenchListener(veto);
		}
		// Pressing No without a licence file must produce exactly one shutdown request.
		assertEquals(1, restarts.size());
	}
}
