package com.zaldetia.myflex.licensemanagement.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Conversion of licence attributes to and from the properties text format
 * (ISO-8859-1) that licence files and the licence store hold.
 */
final class Util {

	private Util() {
		// private constructor
	}

	/**
	 * Properties.load reads the bytes as ISO-8859-1 text. An empty array gives an empty
	 * Properties.
	 */
	public static Properties byteArrayAsProperties(byte[] data) {
		final Properties properties = new Properties();
		try {
			properties.load(new ByteArrayInputStream(data));
		} catch (IOException e) {
			// a byte array stream does not fail
			throw new IllegalStateException(e);
		}
		return properties;
	}

	/**
	 * Even with a null comment, store writes a timestamp comment line first, so equal properties
	 * can give different bytes.
	 */
	public static byte[] propertiesAsByteArray(Properties properties) {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			properties.store(os, null);
		} catch (IOException e) {
			// a byte array stream does not fail
			throw new IllegalStateException(e);
		}
		return os.toByteArray();
	}
}
