/*
 * Holds static checks that each return normally when a property value is acceptable and otherwise
 * throw MyException with a message starting with the caller's property label. Most checks first
 * run a weaker check, such as null then empty then the specific rule, so the first rule that fails
 * sets the message. Path checks rely on Eclipse Path validation, existence checks rely on
 * java.io.File, and URL and URI checks rely on parsing with the JDK constructors. The zip check
 * opens the file and reads only enough to find the first entry.
 */
package com.zaldetia.myflex.common.ui.blocks;

import com.zaldetia.myflex.common.ui.blocks.Form.ValidationResult.MyException;
import com.zaldetia.myflex.util.Commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.Path;

/**
 * Commonly used validation checks; each throws MyException when the check fails.
 */
public final class Validators {
	/**
	 * Serves only as a receiver for isValidPath and isValidSegment, which test the string passed
	 * in rather than this empty path.
	 */
	private static final Path DUMMY_PATH = new Path("");

	private Validators() {
	}

	public static void checkNotNull(final String propertyLabel, final Object value) {
		if (value == null) {
			throw new MyException(MessageFormat.format("{0} is null", propertyLabel));
		}
	}

	/**
	 * The null check runs first, so a null value reports "is null" instead of failing on length().
	 */
	public static void checkNotEmpty(final String propertyLabel, final String value) {
		checkNotNull(propertyLabel, value);
		if (value.length() == 0) {
			throw new MyException(MessageFormat.format("{0} is empty", propertyLabel));
		}
	}

	/**
	 * A zero-length value fails as "is empty", while a value of only spaces such as "   " passes
	 * that check and fails here as "is whitespace".
	 */
	public static void checkHasText(final String propertyLabel, final String value) {
		checkNotEmpty(propertyLabel, value);
		if (value.trim().length() == 0) {
			throw new MyException(MessageFormat.format("{0} is whitespace", propertyLabel));
		}
	}

	/**
	 * Both bounds are inclusive. With 2..3, "abc" passes and "abcd" fails on the maximum. A
	 * zero-length value always fails as empty, even when minLength is 0.
	 */
	public static void checkLength(final String propertyLabel, final String value, final int minLength, final int maxLength) {
		checkNotEmpty(propertyLabel, value);
		if (value.length() < minLength) {
			throw new MyException(MessageFormat.format("{0} has length less than {1}", propertyLabel, minLength));
		}
		if (value.length() > maxLength) {
			throw new MyException(MessageFormat.format("{0} has length more than {1}", propertyLabel, maxLength));
		}
	}

	public static void checkMinLength(final String propertyLabel, final String value, final int minLength) {
		checkNotEmpty(propertyLabel, value);
		if (value.length() < minLength) {
			throw new MyException(MessageFormat.format("{0} has length less than {1}", propertyLabel, minLength));
		}
	}

	public static void checkMaxLength(final String propertyLabel, final String value, final int maxLength) {
		checkNotEmpty(propertyLabel, value);
		if (value.length() > maxLength) {
			throw new MyException(MessageFormat.format("{0} has length more than {1}", propertyLabel, maxLength));
		}
	}

	/**
	 * Pattern.matches needs the whole value to match, so "ab1" fails "[a-z]+" even though "ab"
	 * matches. The pattern is compiled again on every call.
	 */
	public static void checkRegex(final String propertyLabel, final String value, final String pattern) {
		checkNotEmpty(propertyLabel, value);
		if (!Pattern.matches(pattern, value)) {
			throw new MyException(MessageFormat.format("{0} does not satisfy regex pattern \"{1}\"", propertyLabel, pattern));
		}
	}

	/**
	 * Same test as the three-argument form, but the message shows patternLabel instead of the raw
	 * expression.
	 */
	public static void checkRegex(final String propertyLabel, final String patternLabel, final String value, final String pattern) {
		checkNotEmpty(propertyLabel, value);
		if (!Pattern.matches(pattern, value)) {
			throw new MyException(MessageFormat.format("{0} does not satisfy pattern for \"{1}\"", propertyLabel, patternLabel));
		}
	}

	/**
	 * Only null is rejected beforehand; unlike the text checks, an empty string is left to
	 * isValidPath to judge.
	 */
	public static void checkPathValid(final String propertyLabel, final String value) {
		checkNotNull(propertyLabel, value);
		if (!DUMMY_PATH.isValidPath(value)) {
			throw new MyException(MessageFormat.format("{0} is not a valid path: \"{1}\"", propertyLabel, value));
		}
	}

	public static void checkPathSegmentValid(final String propertyLabel, final String value) {
		checkNotNull(propertyLabel, value);
		if (!DUMMY_PATH.isValidSegment(value)) {
			throw new MyException(MessageFormat.format("{0} is not a valid path segment: \"{1}\"", propertyLabel, value));
		}
	}

	/**
	 * Relative values are resolved by File against the process working directory, so the result
	 * can depend on where the program was started.
	 */
	public static void checkPathExists(final String propertyLabel, final String value) {
		checkPathValid(propertyLabel, value);
		if (!new File(value).exists()) {
			throw new MyException(MessageFormat.format("{0} does not exists: \"{1}\"", propertyLabel, value));
		}
	}

	/**
	 * Checks existence and then type, so a missing path reports "does not exists" and an existing
	 * directory reports "is not a file".
	 */
	public static void checkFileExists(final String propertyLabel, final String value) {
		checkPathExists(propertyLabel, value);
		if (!new File(value).isFile()) {
			throw new MyException(MessageFormat.format("{0} is not a file: \"{1}\"", propertyLabel, value));
		}
	}

	public static void checkDirectoryExists(final String propertyLabel, final String value) {
		checkPathExists(propertyLabel, value);
		if (!new File(value).isDirectory()) {
			throw new MyException(MessageFormat.format("{0} is not a directory: \"{1}\"", propertyLabel, value));
		}
	}

	/**
	 * Skips the separate existence step, so a missing path and a directory both report "is not a
	 * file".
	 */
	public static void checkIsFile(final String propertyLabel, final String value) {
		checkPathValid(propertyLabel, value);
		if (!new File(value).isFile()) {
			throw new MyException(MessageFormat.format("{0} is not a file: \"{1}\"", propertyLabel, value));
		}
	}

	public static void checkIsDirectory(final String propertyLabel, final String value) {
		checkPathValid(propertyLabel, value);
		if (!new File(value).isDirectory()) {
			throw new MyException(MessageFormat.format("{0} is not a directory: \"{1}\"", propertyLabel, value));
		}
	}

	public static void checkIsRelativePath(final String propertyLabel, final String value) {
		checkPathValid(propertyLabel, value);
		if (new Path(value).isAbsolute()) {
			throw new MyException(MessageFormat.format("{0} is not a relative path: \"{1}\"", propertyLabel, value));
		}
	}

	/**
	 * The URL constructor needs a scheme with a known handler, so a value without a scheme, such
	 * as a bare host name, is reported as malformed.
	 */
	public static void checkUrl(final String propertyLabel, final String value) {
		checkNotEmpty(propertyLabel, value);
		try {
			new URL(value);
		} catch (MalformedURLException e) {
			throw new MyException(MessageFormat.format("{0} is malformed URL: \"{1}\"", propertyLabel, value));
		}
	}

	/**
	 * URI parsing accepts relative references such as "a/b", so this is looser than checkUrl; the
	 * parser's reason is appended to the message.
	 */
	public static void checkUri(final String propertyLabel, final String value) {
		checkNotEmpty(propertyLabel, value);
		try {
			new URI(value);
		} catch (URISyntaxException e) {
			throw new MyException(MessageFormat.format("{0} is has invalid URI syntax: \"{1}\". Reason: {2}", propertyLabel, value, e.getReason()));
		}
	}

	/**
	 * The protocol test is case-insensitive but exact, so "HTTP" passes and "https" fails. A URL
	 * that parses but has no host still fails on the host check.
	 */
	public static void checkHttpUrl(final String propertyLabel, final String value) {
		checkNotEmpty(propertyLabel, value);
		final URL url;
		try {
			url = new URL(value);
		} catch (MalformedURLException e) {
			throw new MyException(MessageFormat.format("{0} is malformed URL: \"{1}\"", propertyLabel, value));
		}
		if (!"http".equalsIgnoreCase(url.getProtocol())) {
			throw new MyException(MessageFormat.format("{0} is not URL with HTTP protocol: \"{1}\"", propertyLabel, value));
		}
		String host = url.getHost();
		if (host == null || host.length() == 0) {
			throw new MyException(MessageFormat.format("{0} has no host specified (e.g. localhost): \"{1}\"", propertyLabel, value));
		}
	}

	public static void checkFtpUrl(final String propertyLabel, final String value) {
		checkNotEmpty(propertyLabel, value);
		final URL url;
		try {
			url = new URL(value);
		} catch (MalformedURLException e) {
			throw new MyException(MessageFormat.format("{0} is malformed URL: \"{1}\"", propertyLabel, value));
		}
		if (!"ftp".equalsIgnoreCase(url.getProtocol())) {
			throw new MyException(MessageFormat.format("{0} is not URL with FTP protocol: \"{1}\"", propertyLabel, value));
		}
		String host = url.getHost();
		if (host == null || host.length() == 0) {
			throw new MyException(MessageFormat.format("{0} has no host specified (e.g. localhost): \"{1}\"", propertyLabel, value));
		}
	}

	/**
	 * Only the scheme is checked; the host and whether the target exists are not.
	 */
	public static void checkFileUrl(final String propertyLabel, final String value) {
		checkNotEmpty(propertyLabel, value);
		final URL url;
		try {
			url = new URL(value);
		} catch (MalformedURLException e) {
			throw new MyException(MessageFormat.format("{0} is malformed URL: \"{1}\"", propertyLabel, value));
		}
		if (!"file".equalsIgnoreCase(url.getProtocol())) {
			throw new MyException(MessageFormat.format("{0} is not URL with FILE protocol: \"{1}\"", propertyLabel, value));
		}
	}

	/**
	 * The null check on the File itself comes first, so a null file reports "is null" instead of
	 * failing in toString().
	 */
	public static void checkFileExists(final String propertyLabel, final File file) {
		checkNotNull(propertyLabel, file);
		checkFileExists(propertyLabel, file.toString());
	}

	/**
	 * Success needs only one readable entry header, and the rest of the archive is not checked. An
	 * archive with no entries fails the same way as a file that is not a zip.
	 */
	public static void checkIsZipArchieve(final String propertyLabel, final File file) {
		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(file));
			final ZipEntry nextEntry = zipInputStream.getNextEntry();
			if (nextEntry == null) {
				throw new MyException(MessageFormat.format("Specified {0} is not a zip archieve or is empty: \"{1}\"", propertyLabel, file));
			}
		} catch (FileNotFoundException e) {
			// The JDK also raises FileNotFoundException for a directory or an unreadable file, and
			// those cases get this message too.
			throw new MyException(MessageFormat.format("Specified {0} does not exists: \"{1}\"", propertyLabel, file));
		} catch (ZipException e) {
			throw new MyException(MessageFormat.format("Specified {0} is not a zip archieve or corrupted: \"{1}\"\nReason: {2}", propertyLabel, file, e.getMessage()));
		} catch (IOException e) {
			throw new MyException(MessageFormat.format("I/O error when accessing the specified {0}: \"{1}\"\nReason: {2}", propertyLabel, file, e.getMessage()));
		} finally {
			// Runs on success and on every failure path, so the stream opened above is passed to
			// Commons.close however the check ends.
			Commons.close(zipInputStream);
		}
	}
}
