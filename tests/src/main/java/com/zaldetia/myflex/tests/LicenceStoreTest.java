package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldetia.myflex.licensemanagement.internal.LicenseStore;

import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

/**
 * The licence store keeps licences in the Eclipse configuration preferences. The placeholder key
 * keeps the licence core bundle from starting, so the store class is read from its jar directly.
 */
public class LicenceStoreTest {

	static LicenseStore newStore(String node) throws Exception {
		final URL jar = FileLocator.getBundleFileLocation(Platform.getBundle("com.zaldetia.myflex.license.core")).get().toURI().toURL();
		final Class<?> store = new URLClassLoader(new URL[] { jar }, LicenceStoreTest.class.getClassLoader())
				.loadClass("com.zaldetia.myflex.license.core.internal.EclipsePreferencesLicenseStore");
		return (LicenseStore) store.getConstructor(String.class).newInstance(node);
	}

	@Test
	public void storeSavesAndLoadsLicencesAndARewriteReplacesThem() throws Exception {
		final LicenseStore store = newStore("com.zaldetia.myflex.tests.licences");
		LicenseStore.Writer writer = store.getWriter();
		writer.write(new byte[] { 1, 2, 3 });
		writer.write(new byte[] { 4 });
		writer.close();

		LicenseStore.Reader reader = newStore("com.zaldetia.myflex.tests.licences").getReader();
		assertArrayEquals(new byte[] { 1, 2, 3 }, reader.readNext());
		assertArrayEquals(new byte[] { 4 }, reader.readNext());
		assertFalse(reader.hasNext());

		writer = store.getWriter();
		writer.write(new byte[] { 5 });
		writer.close();
		reader = store.getReader();
		assertTrue(reader.hasNext());
		assertArrayEquals(new byte[] { 5 }, reader.readNext());
		assertFalse(reader.hasNext());
	}
}
