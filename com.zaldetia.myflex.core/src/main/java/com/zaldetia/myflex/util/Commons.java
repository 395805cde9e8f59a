package com.zaldetia.myflex.util;

import com.zaldetia.myflex.common.internal.Activator;
import com.zaldetia.myflex.core.CoreCodes;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public final class Commons {

	private Commons() {
		// private constructor
	}

	/**
	 * A null stream is ignored. A close failure is logged as a warning and not rethrown, and the
	 * same holds for the two overloads below.
	 */
	public static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				log(CoreCodes.CODE_ERROR_INSTREAM_CLOSE, "Input stream was not closed.", e);
			}
		}
	}

	public static void close(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				log(CoreCodes.CODE_ERROR_OUTSTREAM_CLOSE, "Output stream was not closed.", e);
			}
		}
	}

	public static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				log(CoreCodes.CODE_ERROR_JDBC_CONN_CLOSE, "JDBC connection was not closed.", e);
			}
		}
	}

	/**
	 * Resolves an entry of the bundle to a file of the local file system.
	 * @param bundle the bundle holding the entry
	 * @param entryPath path of the entry within the bundle
	 * @return the entry as a local file
	 * @throws CoreException when the entry does not exist or cannot be converted to a file
	 */
	public static File getBundleEntry(Bundle bundle, String entryPath) throws CoreException {
		final URL entry = bundle.getEntry(entryPath);
		if (entry == null) {
			throw failure(CoreCodes.CODE_ERROR_URL_CONVERSION_ILLEGAL, "No entry {0} in bundle {1}.", bundle, entryPath, null);
		}
		final URL fileUrl;
		try {
			fileUrl = FileLocator.toFileURL(entry);
		} catch (IOException e) {
			throw failure(CoreCodes.CODE_ERROR_URL_CONVERSION_IO, "Entry {0} of bundle {1} cannot be converted to a file URL.", bundle, entryPath, e);
		}
		try {
			// toURI throws URISyntaxException for unescaped characters. For example, a path with a
			// space fails here, and the multi-argument URI constructor below quotes it as %20.
			return new File(fileUrl.toURI());
		} catch (URISyntaxException e) {
			// file URLs of FileLocator are not escaped: repair the characters such as spaces
			try {
				return new File(new URI(fileUrl.getProtocol(), fileUrl.getPath(), null));
			} catch (URISyntaxException e1) {
				throw failure(CoreCodes.CODE_ERROR_URL_CONVERSION_REPAIR, "File URL of entry {0} of bundle {1} cannot be repaired.", bundle, entryPath, e1);
			}
		} catch (IllegalArgumentException e) {
			throw failure(CoreCodes.CODE_ERROR_URL_CONVERSION_ILLEGAL, "Entry {0} of bundle {1} is not a file.", bundle, entryPath, e);
		}
	}

	/**
	 * The message gets entryPath as {0} and the bundle's symbolic name as {1}, which is not the
	 * order of the parameters.
	 */
	private static CoreException failure(int code, String message, Bundle bundle, String entryPath, Throwable cause) {
		return new CoreException(MyFlexStatus.createFailure(Activator.PLUGIN_ID, MyFlex.CAPABILITY_COMMON, code,
				MessageFormat.format(message, entryPath, bundle.getSymbolicName()), cause));
	}

	private static void log(int code, String message, Throwable cause) {
		Activator.getDefault().getLog().log(
				MyFlexStatus.createWarning(Activator.PLUGIN_ID, MyFlex.CAPABILITY_COMMON, code, message, cause));
	}
}
