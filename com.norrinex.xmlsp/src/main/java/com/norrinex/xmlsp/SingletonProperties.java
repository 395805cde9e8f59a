/*
 * Subclasses load a properties file into themselves when they are constructed. The file name comes
 * from the system property "<base>.configuration", or else defaults to "<base>.properties". A
 * missing file or a read error is only logged, so the object can end up empty or partly filled.
 */
package com.norrinex.xmlsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class SingletonProperties extends Properties {
	
	static Logger logger = Logger.getLogger(SingletonProperties.class);

	protected SingletonProperties(String baseFileName) {
		String propertiesFileName =
			System.getProperty(baseFileName + ".configuration");
		if (propertiesFileName == null) {
			// For example, base "app" with no override gives "app.properties".
			propertiesFileName = baseFileName + ".properties";
		}

		InputStream is = null;
		try {
			if (Thread.currentThread().getContextClassLoader() != null) {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertiesFileName);
			}
			else {
				is = SingletonProperties.class.getResourceAsStream(propertiesFileName);
			}

			if (is != null) {
				load(is);
			} else {
				logger.warn("File not found for SingletonProperties(\"" + baseFileName + "\")");
			}
		} catch (IOException e) {
			logger.error("Failed initializing SingletonProperties(\"" + baseFileName + "\")", e);
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {}
		}
	}
}
