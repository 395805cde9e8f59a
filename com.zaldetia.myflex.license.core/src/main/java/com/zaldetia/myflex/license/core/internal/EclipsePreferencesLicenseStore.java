/*
 * Keeps license blobs as byte arrays in the configuration-scope preferences node given to the
 * constructor. A count key stores how many entries there are, and the entries use the keys
 * "license.data.0" up to count-1. The reader takes the count once when it is built and walks the
 * indices in order. The writer numbers entries from 0, and on close it stores the count and
 * flushes the node.
 */
package com.zaldetia.myflex.license.core.internal;

import com.zaldetia.myflex.licensemanagement.internal.LicenseStore;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public final class EclipsePreferencesLicenseStore implements LicenseStore {
	
	private static final String PREF_STORE_LICENSE_NUMBER = "license.number";
	
	private static final String PREF_STORE_LICENSE_PREFIX = "license.data.";
	
	private final String configurationNode;
	
	public EclipsePreferencesLicenseStore(String configurationNode) {
		this.configurationNode = configurationNode;
	}

	public Reader getReader() {
		// Every call looks up the node again and returns a new reader positioned at index 0.
		return new ReaderImpl(new ConfigurationScope().getNode(configurationNode));
	}

	public Writer getWriter() {
		return new WriterImpl(new ConfigurationScope().getNode(configurationNode));
	}
	
	private static final class ReaderImpl implements Reader {
		
		private final IEclipsePreferences configurationNode;
		
		private final int number;
		
		private int currentPosition;
		
		public ReaderImpl(IEclipsePreferences configurationNode) {
			this.configurationNode = configurationNode;
			// A missing count gives 0, so hasNext is false from the start.
			this.number = configurationNode.getInt(PREF_STORE_LICENSE_NUMBER, 0);
		}

		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.licensemanagement.internal.LicenseStore.Reader#hasNext()
		 */
		public boolean hasNext() {
			if (currentPosition < number) {
				return true;
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.licensemanagement.internal.LicenseStore.Reader#readNext()
		 */
		public byte[] readNext() throws IOException {
			if (!hasNext()) {
				throw new IllegalStateException("There is no more elements");
			}
			
			// The post-increment moves the position forward even when the entry is missing and the
			// IOException is thrown.
			final byte[] result = configurationNode.getByteArray(PREF_STORE_LICENSE_PREFIX + (currentPosition++), null);
			if (result == null) {
				throw new IOException("Result is null");
			}
			return result;
		}
	}
	
	private static final class WriterImpl implements Writer {
		
		private final IEclipsePreferences configurationNode;
		
		/**
		 * Starts at 0, so writing overwrites from "license.data.0" onward; the value -1 marks a
		 * closed writer.
		 */
		private int number;
		
		public WriterImpl(IEclipsePreferences configurationNode) {
			this.configurationNode = configurationNode;
		}

		public void write(byte[] data) {
			if (number == -1) {
				throw new IllegalStateException("Writer already closed");
			}
			// Entries past the new count that were left by an earlier, larger write stay in the
			// node, but the reader ignores them because the count bounds it.
			configurationNode.putByteArray(PREF_STORE_LICENSE_PREFIX + (number++), data);
		}
		
		public void close() throws IOException {
			configurationNode.putInt(PREF_STORE_LICENSE_NUMBER, number);
			// Set to -1 before the flush, so later writes are refused even if the flush fails.
			number = -1;
			try {
				configurationNode.flush();
			} catch (BackingStoreException e) {
				throw new IOException("A failure in the backing store: " + e.getMessage());
			}
		}
	}
}
