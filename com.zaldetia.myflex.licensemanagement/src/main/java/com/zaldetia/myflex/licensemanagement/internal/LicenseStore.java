/*
 * Hides where license records are kept: a reader hands back stored byte arrays until hasNext is
 * false, and a writer takes records and then close.
 */
package com.zaldetia.myflex.licensemanagement.internal;

import java.io.IOException;

public interface LicenseStore {
	interface Reader {
		boolean hasNext() throws IOException;
		byte[] readNext() throws IOException;
	}

	interface Writer {
		void write(byte[] data) throws IOException;
		void close() throws IOException;
	}

	Reader getReader();
	Writer getWriter();
}
