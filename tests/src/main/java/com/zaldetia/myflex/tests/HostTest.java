/*
 * Checks, inside a running workbench, that each bundle in MYFLEX_BUNDLES is installed and
 * resolved, that loading a class leaves core ACTIVE but license.core only RESOLVED, and that the
 * platform log holds no error entry from these bundles except the two expected key failures. The
 * log is read after the class loads, so entries written during activation are included.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The workbench started by the README command holds the MyFlex bundles, resolved and started. */
public class HostTest {

	/**
	 * Bundle symbolic names; each is looked up with Platform.getBundle, which returns null for a
	 * name that is not installed.
	 */
	static final String[] MYFLEX_BUNDLES = {
		"com.zaldetia.myflex.licensemanagement",
		"com.zaldetia.myflex.license.core",
		"com.zaldetia.myflex.core",
		"com.zaldetia.myflex.license.ui",
	};

	@Test
	public void myFlexBundlesAreResolvedAndStartedWithOnlyThePlaceholderKeyInTheLog() throws Exception {
		assertTrue(PlatformUI.isWorkbenchRunning());
		for (String name : MYFLEX_BUNDLES) {
			final Bundle bundle = Platform.getBundle(name);
			assertNotNull(name, bundle);
			// Any state above INSTALLED passes here (RESOLVED, STARTING, ACTIVE, STOPPING), so
			// only an unresolved bundle fails.
			assertTrue(name + " resolved", bundle.getState() != Bundle.INSTALLED);
		}
		Platform.getBundle("com.zaldetia.myflex.core").loadClass("com.zaldetia.myflex.core.OperationExecutor");
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.zaldetia.myflex.core").getState());
		Platform.getBundle("com.zaldetia.myflex.license.core").loadClass("com.zaldetia.myflex.license.core.MyFlexLicenses");
		assertEquals(Bundle.RESOLVED, Platform.getBundle("com.zaldetia.myflex.license.core").getState());

		final String log = new String(Files.readAllBytes(Platform.getLogFileLocation().toFile().toPath()), "UTF-8");
		// Platform log entries start with "!ENTRY <plugin> <severity> <code>"; splitting on the
		// marker gives one entry per piece, plus the session header as the first piece.
		for (String entry : log.split("!ENTRY ")) {
			// The first token must be followed by " 4 ", the IStatus.ERROR severity:
			// "com.zaldetia.myflex.core 4 0 ..." is checked, "com.zaldetia.myflex.core 1 0 ..." is
			// not; (?s) lets .* span the entry's stack trace lines.
			if (entry.contains("com.zaldetia") && entry.matches("(?s)\\S+ 4 .*")) {
				assertTrue("only the placeholder key fails:\n" + entry, entry.contains("InvalidKeySpecException")
						|| entry.contains("LicenseManager was not initialized. Ensure bundle is started."));
			}
		}
		assertTrue(log.contains("Invalid public key specification."));
	}
}
