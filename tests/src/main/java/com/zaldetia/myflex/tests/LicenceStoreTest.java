/*
 * Writes two byte entries through one EclipsePreferencesLicenseStore and reads them back in write
 * order through a second store built on the same node name. It then shows that a later writer
 * replaces the earlier entries instead of appending to them.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldetia.myflex.license.core.internal.EclipsePreferencesLicenseStore;
import com.zaldetia.myflex.licensemanagement.internal.LicenseStore;

import org.junit.Test;

/** The licence store keeps licences in the Eclipse configuration preferences. */
public class LicenceStoreTest {

	@Test
	public void storeSavesAndLoadsLicencesAndARewriteReplacesThem() throws Exception {
		final LicenseStore store = new EclipsePreferencesLicenseStore("com.zaldetia.myflex.tests.licences");
		LicenseStore.Writer writer = store.getWriter();
		writer.write(new byte[] { 1, 2, 3 });
		writer.write(new byte[] { 4 });
		writer.close();

		// A fresh store instance sees the bytes, so the entries live in the shared preference
		// node, not in the store object.
		LicenseStore.Reader reader = new EclipsePreferencesLicenseStore("com.zaldetia.myflex.tests.licences").getReader();
		assertArrayEquals(new byte[] { 1, 2, 3 }, reader.readNext());
		assertArrayEquals(new byte[] { 4 }, reader.readNext());
		assertFalse(reader.hasNext());

		// After this rewrite the reader yields only {5}: the entries {1,2,3} and {4} are gone.
		writer = store.getWriter();
		writer.write(new byte[] { 5 });
		writer.close();
		reader = store.getReader();
		assertTrue(reader.hasNext());
		assertArrayEquals(new byte[] { 5 }, reader.readNext());
		assertFalse(reader.hasNext());
	}
}
