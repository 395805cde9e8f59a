/*
 * Tests licence states, the signed and encoded forms of a licence, and how the manager loads and
 * stores licences, all without a usable public key. MemoryStore keeps stored licences in a list,
 * and managerWithoutKey builds a manager over it through the non-public constructor with a null
 * key. The tests expect init to fail with InvalidKeySpecException, an unsigned licence to be
 * refused, and a store already holding one to make construction fail.
 */
package com.zaldetia.myflex.licensemanagement.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseHelper;
import com.zaldetia.myflex.licensemanagement.LicenseManager;
import com.zaldetia.myflex.licensemanagement.LicenseValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/** The licence rules that need no vendor key; the key itself stays a placeholder. */
public class LicenseManagerImplTest {

	/** A licence store in memory. */
	static class MemoryStore implements LicenseStore {
		/**
		 * Shared by every reader and writer of the store. Its order is the order of the writes.
		 */
		final List<byte[]> data = new ArrayList<byte[]>();

		/**
		 * Each reader starts at position 0 and walks data in insertion order, independently of
		 * other readers.
		 */
		public Reader getReader() {
			return new Reader() {
				int position;
				public boolean hasNext() { return position < data.size(); }
				public byte[] readNext() { return data.get(position++); }
			};
		}

		/**
		 * Clearing on getWriter means each write session replaces the whole store. A reader opened
		 * earlier then sees the shorter list.
		 */
		public Writer getWriter() {
			data.clear();
			return new Writer() {
				public void write(byte[] bytes) { data.add(bytes); }
				public void close() { }
			};
		}
	}

	/**
	 * The product goes into the __license__product attribute. expired_date is set only when given,
	 * in the form "01.01.2000" that the tests use.
	 */
	static LicenseImpl license(String product, String id, String expiredDate) {
		final LicenseImpl license = new LicenseImpl();
		license.setAttribute("__license__product", product);
		license.setId(id);
		if (expiredDate != null) {
			license.setAttribute("expired_date", expiredDate);
		}
		return license;
	}

	/** A manager over the store, built without the public key: only licences that need no verification get in. */
	static LicenseManagerImpl managerWithoutKey(LicenseStore store) throws Exception {
		final Constructor<LicenseManagerImpl> constructor = LicenseManagerImpl.class.getDeclaredConstructor(PublicKey.class, LicenseStore.class);
		constructor.setAccessible(true);
		try {
			return constructor.newInstance(null, store);
		} catch (InvocationTargetException e) {
			// Unwrapping lets callers catch the constructor's own exception, such as
			// LicenseValidationException, instead of InvocationTargetException.
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void licenceStatesFollowExpiryProductAndId() {
		// An expiry date in the past gives EXPIRED and one far ahead gives LICENSED. For a product
		// without an expiry date, an id starting with dev- gives DEVELOPER and another id gives
		// END_USER. A null licence gives NONE.
		assertEquals(LicenseHelper.EXPIRED, LicenseHelper.checkLicenseState(license("com.zaldetia.logger", "L-1", "01.01.2000")));
		assertEquals(LicenseHelper.LICENSED, LicenseHelper.checkLicenseState(license("com.zaldetia.logger", "L-1", "01.01.2999")));
		assertEquals(LicenseHelper.DEVELOPER, LicenseHelper.checkLicenseState(license("ClearBI Server", "dev-7", null)));
		assertEquals(LicenseHelper.END_USER, LicenseHelper.checkLicenseState(license("ClearBI Server", "U-7", null)));
		assertEquals(LicenseHelper.NONE, LicenseHelper.checkLicenseState((ILicense) null));
		// Merging prefers DEVELOPER over LICENSED and END_USER over EXPIRED. calcProductKey maps a
		// display name to its product key, and null to the empty string.
		assertEquals(LicenseHelper.DEVELOPER, LicenseHelper.mergeStates(LicenseHelper.LICENSED, LicenseHelper.DEVELOPER));
		assertEquals(LicenseHelper.END_USER, LicenseHelper.mergeStates(LicenseHelper.END_USER, LicenseHelper.EXPIRED));
		assertEquals("com.zaldetia.flexbi", LicenseHelper.calcProductKey("ClearBI Developer"));
		assertEquals("", LicenseHelper.calcProductKey((String) null));
	}

	@Test
	public void signedDataIsTheSortedLicenceValuesAndTheEncodedFormReadsBack() throws Exception {
		final LicenseImpl license = license("com.zaldetia.logger", "L-1", null);
		license.setAttribute("__license____active__", "true");
		license.setAttribute("__signature__", "c2ln");
		// The expected signed data is writeUTF of the id, then the product: each is a two-byte
		// length followed by the text, so L-1 becomes 00 03 and three bytes. The active flag and
		// signature attributes are left out.
		final ByteArrayOutputStream expected = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(expected);
		out.writeUTF("L-1");
		out.writeUTF("com.zaldetia.logger");
		assertArrayEquals(expected.toByteArray(), license.getLicenseData());

		// The encoded form is Base64. Decoding it and building a licence from the bytes must give
		// back the id, the active flag and an equal licence.
		final LicenseImpl read = new LicenseImpl(Base64.decodeBase64(license.getEncodedLicenseData()));
		assertEquals("L-1", read.getId());
		assertEquals("true", read.getAttribute("__license____active__"));
		assertEquals(license, read);
	}

	@Test
	public void thePlaceholderKeyKeepsTheManagerFromStarting() throws Exception {
		// Without a valid key, init fails, and getInstance afterwards throws IllegalStateException
		// instead of returning a manager.
		try {
			LicenseManagerImpl.init(new MemoryStore());
			fail("the placeholder is no key");
		} catch (InvalidKeySpecException e) {
			// expected
		}
		try {
			LicenseManager.getInstance();
			fail("no manager without key");
		} catch (IllegalStateException e) {
			assertEquals("LicenseManager was not initialized. Ensure bundle is started.", e.getMessage());
		}
	}

	@Test
	public void aLicenceFileThatCannotBeVerifiedIsRefusedAndAStoredOneStopsTheLoad() throws Exception {
		final MemoryStore store = new MemoryStore();
		final LicenseManagerImpl manager = managerWithoutKey(store);
		final Properties file = new Properties();
		file.setProperty("__license__id", "L-1");
		// The product holds two comma-separated keys, and the refusal message quotes the whole
		// product value followed by the id.
		file.setProperty("__license__product", "com.zaldetia.logger, com.zaldetia.flex2ant");
		final byte[] base64 = Base64.encodeBase64Chunked(Util.propertiesAsByteArray(file));
		try {
			manager.loadLicense(new ByteArrayInputStream(base64));
			fail("an unsigned licence is refused");
		} catch (LicenseValidationException e) {
			assertEquals("Validation of license com.zaldetia.logger, com.zaldetia.flex2ant : L-1 failed", e.getMessage());
		}
		// An empty stream yields null rather than an exception.
		assertNull(manager.loadLicense(new ByteArrayInputStream(new byte[0])));

		// The licence is stored without any check, leaving one entry. A new manager over the same
		// store reads that entry and verifies it, so construction throws with the licence id in
		// the message.
		manager.addLicense(new LicenseImpl(file));
		assertEquals(1, store.data.size());
		try {
			managerWithoutKey(store);
			fail("a stored licence is verified when loaded");
		} catch (LicenseValidationException e) {
			assertTrue(e.getMessage().contains("L-1"));
		}
	}
}
