/*
 * Checks how LicenseFileUtil.loadFromFile refuses licence files. The licence manager is either not
 * started, or started through reflection without a public key over a store that only records
 * writes. Each refusal surfaces as a CoreException whose status message is compared. stopManager
 * destroys the manager after every test, so its static instance does not carry over to the next
 * test.
 */
package com.zaldetia.myflex.license.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetia.myflex.licensemanagement.LicenseManager;
import com.zaldetia.myflex.licensemanagement.internal.LicenseManagerImpl;
import com.zaldetia.myflex.licensemanagement.internal.LicenseStore;
import com.zaldetia.myflex.licensemanagement.internal.PublicKey;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Installing a licence file, as the licence page and the install dialogs do it. */
public class LicenseFileUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects each byte array the manager writes, so a test can check that nothing was stored.
	 */
	final List<byte[]> stored = new ArrayList<byte[]>();

	/** A manager over a store in memory, built without the public key: it verifies no signature. */
	void startManagerWithoutKey() throws Exception {
		// The reader is empty, so the manager starts with no stored licences.
		final LicenseStore store = new LicenseStore() {
			public Reader getReader() {
				return new Reader() {
					public boolean hasNext() { return false; }
					public byte[] readNext() { return null; }
				};
			}
			public Writer getWriter() {
				return new Writer() {
					public void write(byte[] data) { stored.add(data); }
					public void close() { }
				};
			}
		};
		// The constructor is not public, so reflection builds the manager with a null key. Setting
		// the static instance field makes LicenseManager.getInstance() return it.
		final Constructor<LicenseManagerImpl> constructor = LicenseManagerImpl.class.getDeclaredConstructor(PublicKey.class, LicenseStore.class);
		constructor.setAccessible(true);
		final Field instance = LicenseManagerImpl.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, constructor.newInstance(null, store));
	}

	@After
	public void stopManager() {
		LicenseManagerImpl.destroy();
	}

	/**
	 * fail throws an AssertionError, not a CoreException, so it escapes the catch. The return null
	 * is there only to satisfy the compiler.
	 */
	String refusal(File file) {
		try {
			LicenseFileUtil.loadFromFile(file);
			fail("the licence file must be refused");
			return null;
		} catch (CoreException e) {
			return e.getStatus().getMessage();
		}
	}

	@Test
	public void withThePlaceholderKeyEveryFileIsRefusedWithTheManagersMessage() throws Exception {
		final File file = folder.newFile("license.lic");
		// No manager is started in this test, so the refusal carries the manager's not-initialized
		// message.
		assertEquals("LicenseManager was not initialized. Ensure bundle is started.", refusal(file));
	}

	@Test
	public void unverifiableEmptyAndMissingFilesAreRefusedAndNothingIsStored() throws Exception {
		startManagerWithoutKey();
		final File unsigned = folder.newFile("unsigned.lic");
		// The file holds chunked Base64 of properties text with an id and a product but no
		// signature, which a manager without a key cannot verify.
		Files.write(unsigned.toPath(), Base64.encodeBase64Chunked("__license__id=L-1\n__license__product=com.zaldetia.logger\n".getBytes("ISO-8859-1")));
		assertEquals("License cannot be verified", refusal(unsigned));
		assertEquals("License cannot be verified", refusal(folder.newFile("empty.lic")));
		// A missing file gets its own message, unlike an empty or unsigned one.
		assertEquals("License not found", refusal(new File(folder.getRoot(), "missing.lic")));
		assertTrue(stored.isEmpty());
		assertTrue(LicenseManager.getInstance().getProducts().isEmpty());
	}
}
