package com.norrinex.xmlsp;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Static parse and format helpers. The shared caches _allFormats and _allMessages are read and
 * filled only inside synchronized methods.
 */
public class Text {

	static DecimalFormat _decimalFormat = (java.text.DecimalFormat) DecimalFormat.getInstance(Locale.US);
	static SafeDateFormat _yyyyFormat = new SafeDateFormat("yyyy");
	static SafeDateFormat _1900Format = new SafeDateFormat("'19'yy-MM-dd");
	static SafeDateFormat _2000Format = new SafeDateFormat("'20'yy-MM-dd");
	static SafeDateFormat _dateFormat = new SafeDateFormat("yyyy-MM-dd");
	static SafeDateFormat _euroFormat = new SafeDateFormat("dd/MM/yyyy");
	static SafeDateFormat _usFormat = new SafeDateFormat("yyyy-MM-dd");
	static SafeDateFormat _timeFormat = new SafeDateFormat("HH:mm:ss");
	static SafeDateFormat _datetimeFormat = new SafeDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Holds both DecimalFormat and SafeDateFormat values keyed by pattern text, and each lookup
	 * casts to its own type. A number pattern and a date pattern must therefore never share a key.
	 */
	static HashMap _allFormats = null;
	static HashMap _allMessages  = null;

	/**
	 * *
	 * <p>
	 * Parses a date string in yyyy-MM-dd
	 * or in US format
	 * <p>
	 * Returns an instance of java.sql.Date from java.text.DateFormat.SHORT date
	 *
	 * @param psDate The Date string
	 */
	public static Date parseDate(String psDate) throws IllegalArgumentException {
		// Round-trips through yyyy-MM-dd text, because Date.valueOf accepts only that form. Null,
		// empty or whitespace-only input returns null.
		java.util.Date dt = parseUtilDate(psDate);
		if (dt == null) return null;
		String sJdbcDate = _dateFormat.format(dt);
		return Date.valueOf(sJdbcDate);
	}
	//-----------------------------------------------------------------------------


	/**
	 * *
	 * <p>
	 * Parses a boolean string.
	 * <p>
	 * Returns false if the string is null, empty, "false" or "0"; true otherwise
	 *
	 * @param psBoolean A string representation of a boolean
	 */
	public static boolean parseBoolean(String psBoolean) {
		if (psBoolean == null || psBoolean.equals("")) {
			return false;
		} else {
			// Only the exact strings "false" and "0" are false, so "False", "no" and " 0" all
			// count as true.
			return !(psBoolean.equals("false") || psBoolean.equals("0"));
		}
	}
	//-----------------------------------------------------------------------------


	/**
	 * *
	 * <p>
	 * Parses a double string, ignoring commas.
	 * <p>
	 * If the string is null or empty 0 is returned
	 *
	 * @param psDouble A string representation of a double
	 */
	public static double parseDouble(String psDouble) {
		if (psDouble == null || psDouble.equals("")) {
			return 0;
		} else {
			int i;
			// Strips commas while the first one lies past index 0, so "1,234,567" becomes
			// "1234567". A string that starts with a comma keeps all its commas and then fails to
			// parse.
			while ((i = psDouble.indexOf(",")) > 0) {
				psDouble = psDouble.substring(0, i) + psDouble.substring(i + 1);
			}
			return new Double(psDouble).doubleValue();
		}
	}
	//-----------------------------------------------------------------------------


	/**
	 * Parses a String and returns a long
	 *
	 * @param psLongValue e.g. "8000000002"
	 * @return long 8000000002
	 */
	public static long parseLong(String psLongValue) {
		return Long.parseLong(psLongValue);
	}


	/**
	 * This method will perform any neccessary processing on a string to make it
	 * suitable for passing to a method as a String.
	 * 
	 * <p>
	 * Currently it changes a code "null" to a null value.
	 *
	 * @param psValue The string value
	 */
	public static String parseString(String psValue) {
		// The literal text "null" maps to null, so that exact string can never be passed through
		// as a value.
		return (psValue == null) ? null : psValue.equals("null") ? null : psValue;
	}
	//-----------------------------------------------------------------------------


	/**
	 * *
	 * <p>
	 * Parses a date string in US or ISO format and optional timestamp
	 * <p>
	 * Returns an instance of java.sql.Timestamp from java.text.DateFormat.SHORT date
	 *
	 * @param psTimestamp The Date string
	 */
	public static Timestamp parseTimestamp(String psTimestamp) throws IllegalArgumentException {
		StringTokenizer stok = null;
		java.util.Date dt = null;
		Timestamp timestamp = null;

		if (psTimestamp == null || psTimestamp.equals("") || psTimestamp.length() == 0) {
			return timestamp;
		}

		// 'T' is a delimiter, so both "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-ddTHH:mm:ss" split into a
		// date token and a time token. Tokens after the second are ignored.
		stok = new StringTokenizer(psTimestamp, " \t\n\r\fT");
		if (stok.countTokens() >= 1) {
			String sDate = stok.nextToken();
			dt = parseUtilDate(sDate);
			// The date is normalised to yyyy-MM-dd before the time is appended, because
			// Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss". A time without seconds makes valueOf
			// throw.
			String sTimestamp = _dateFormat.format(dt);

			if (stok.hasMoreTokens()) {
				sTimestamp += " " + stok.nextToken(); // expect time here
			} else {
				sTimestamp += " 00:00:00";
			}

			timestamp = Timestamp.valueOf(sTimestamp);
		}

		return timestamp;
	}


	//-----------------------------------------------------------------------------


	/**
	 * *
	 * <p>
	 * Parses a time string, optionally preceded by a date
	 * <p>
	 * Returns an instance of java.sql.Time
	 *
	 * @param psTimestamp The time string
	 */
	public static Time parseTime(String psTimestamp) throws IllegalArgumentException {
		StringTokenizer stok = null;
		java.util.Date dt = null;
		Time timestamp = null;
		String sTimestamp = "";

		if (psTimestamp == null || psTimestamp.equals("") || psTimestamp.length() == 0) {
			return timestamp;
		}

		stok = new StringTokenizer(psTimestamp, " \t\n\r\fT");
		if (stok.countTokens() >= 1) {
			// With one token, that token is the time. With two or more, the second is the time and
			// the date is discarded.
			sTimestamp = stok.nextToken();
			if (stok.hasMoreTokens()) {
				sTimestamp = stok.nextToken(); // expect time here
			}
			timestamp = Time.valueOf(sTimestamp);
		}

		return timestamp;
	}


	//-----------------------------------------------------------------------------


	public static java.util.Date parseUtilDate(String psDate) throws IllegalArgumentException {
		java.util.Date dt = null;
		String dtStr = null;

		if (psDate != null && !psDate.equals("")) {
			// Only the first token is parsed, so any time part is ignored. The default locale's
			// SHORT format is tried first and yyyy-MM-dd second, so results can differ between JVM
			// locales.
			StringTokenizer stok = new StringTokenizer(psDate, " \t\n\r\fT");
			if (stok.countTokens() > 0) {
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				try {
					dtStr = stok.nextToken();
					dt = df.parse(dtStr);
				} catch (ParseException e) {
					try {
						dt = _usFormat.parse(dtStr);
					} catch (ParseException e1) {
						throw new IllegalArgumentException("Illegal argument: SystemFunctions.parseUtilDate(\"" + psDate + "\")");
					}
				}
			}
		}

		return dt;
	}


	//------------------------------------------------------------------------------


	public static String formatComparableObject(Object obj) throws Exception {
		// Eighteen zeros pad numbers to a fixed width so that their text sorts numerically, e.g.
		// 42 gives "000000000000000042". Fractions are rounded away.
		String format = "000000000000000000";

		if (obj == null) {
			return "null";
		} else if (obj instanceof Number) {
			return formatNumber(((Number) obj).doubleValue(), format);
		} else if (obj instanceof String) {
			return ((String) obj).trim();
		} else {
			return obj.toString();
		}
	}
	//------------------------------------------------------------------------------


	public static String formatdate(java.sql.Date dt) {
		String s = null;

		if (dt == null) return "";

		try {
			// Years below 100 are pinned to a century: 50–99 print as 19yy and 0–49 as 20yy, so
			// year 7 prints as "2007-…". Any failure yields "".
			int iYear = new Integer(_yyyyFormat.format(dt)).intValue();
			if (iYear < 100) {
				if (iYear >= 50) {
					s = _1900Format.format(dt);
				} else {
					s = _2000Format.format(dt);
				}
			} else {
				s = _dateFormat.format(dt);
			}
		} catch (Exception e) {
			s = "";
		}

		return s;
	}

	/**
	 * Formats a Date object as a Date string.
	 * <p>
	 * 
	 * @param dt The java.sql.Date to convert
	 * @return The String version of the format if successful; "" string if not
	 * @see formatTimestamp(Timestamp)
	 */
	public static String formatDate(java.sql.Date dt) {
		return formatdate(dt);
	}

	//------------------------------------------------------------------------------


	public static String formatdate(java.util.Date dt) {
		String s = null;

		if (dt == null) return "";

		try {
			s = _dateFormat.format(dt)
			+ "T"
			+ _timeFormat.format(dt);
		} catch (Exception e) {
			s = "";
		}

		return s;
	}

	//------------------------------------------------------------------------------


	public static String formatdatetime(java.sql.Date date) {
		// A java.sql.Date selects the date-only overload, so no time part is appended here.
		return formatdate(date);
	}
	//------------------------------------------------------------------------------


	public static String formatdatetime(java.sql.Timestamp ts) {
		return formatdate(ts);
	}
	//------------------------------------------------------------------------------


	public static synchronized String formatnumber(double value, String pattern) {
		// Must stay synchronized: the HashMap cache and the cached DecimalFormat instances are
		// both shared across threads.
		DecimalFormat df = (DecimalFormat) _allFormats.get(pattern);

		if (df == null) {
			df = new DecimalFormat(pattern);
			_allFormats.put(pattern, df);
		}

		return df.format(value);
	}
	//------------------------------------------------------------------------------


	public static String formatNumber(double value, String pattern) {
		return formatnumber(value, pattern);
	}
	//------------------------------------------------------------------------------


	public static String formattime(java.sql.Time dt) {
		String s = null;

		if (dt == null) return "";

		try {
			s = _timeFormat.format(dt);
		} catch (Exception e) {
			s = "";
		}

		return s;
	}

	/**
	 * Formats a Time object as a Time string.
	 * <p>
	 * 
	 * @param dt The java.sql.Time to convert
	 * @return The String version of the format if successful; "" string if not
	 * @see formatTimestamp(Timestamp)
	 */
	public static String formatTime(java.sql.Time dt) {
		return formattime(dt);
	}
	public static String formattimestamp(java.sql.Date dt) {
		// Midnight is appended as literal text, not read from dt.
		return formatdate(dt) + "T00:00:00";
	}



	/**
	 * Formats a Date object as a timestamp string and conforms to the
	 * ISO 8601 standard.
	 * <p>
	 * The date format:  DATE TIME.
	 * 
	 * @param dt The java.sql.Timestamp to convert
	 * @return The String version of the format if successful; "" string if not
	 * @see formatTimestamp(Timestamp)
	 */
	public static String formattimestamp(java.sql.Timestamp dt) {
		String s = "";

		try {
			if (null == dt)
				s = "";
			else {
				int iYear = new Integer(_yyyyFormat.format(dt)).intValue();
				if (iYear >= 100) {
					// Retries up to ten times until the result is exactly 10 characters. After ten
					// tries the last result is kept, whatever its length.
					for (int i = 0; i < 10; i++) {
						s = _dateFormat.format(dt);
						if (s.length() == 10) break;
					}
				} else if (iYear >= 50) {
					s = _1900Format.format(dt);
				} else {
					s = _2000Format.format(dt);
				}
				s += "T" + _timeFormat.format(dt);
			}
		} catch (Exception e) {
			s = "";
		}

		return s;
	}

	/**
	 * Formats a Date object as a timestamp string and conforms to the
	 * ISO 8601 standard.
	 * <p>
	 * The date format:  DATE TIME.
	 * 
	 * @param dt The java.sql.Timestamp to convert
	 * @return The String version of the format if successful; "" string if not
	 * @see formatTimestamp(Timestamp)
	 */
	public static String formatTimestamp(java.sql.Timestamp dt) {
		return formattimestamp(dt);
	}

	public static String formattimestamp(java.sql.Timestamp value, String pattern) {
		return formattimestamp(value, pattern, "");
	}



	/**
	 * Formats a Date object as a String using a user-defined pattern.
	 * <p>
	 * The date format:  DATE TIME.
	 * 
	 * @param value The java.sql.Timestamp to convert
	 * @param pattern This is a string that specifies the format
	 * @param  nullString String to return if the date is null
	 * @return The String representation of date if successful; nullString if the date is null
	 * @see formattimestamp(Timestamp, String)
	 */
	public static synchronized String formattimestamp(java.sql.Timestamp value, String pattern, String nullString) {
		SafeDateFormat df;
		String s = null;

		if (value == null) {
			return nullString;
		}

		try {
			// A key that holds a DecimalFormat, whether cached by formatnumber or seeded, fails
			// this cast. The resulting ClassCastException is rewrapped below.
			df = (SafeDateFormat) _allFormats.get(pattern);

			if (df == null) {
				df = new SafeDateFormat(pattern);
				_allFormats.put(pattern, df);
			}

			s = df.format(value);
		} catch (RuntimeException e) {
			// The message keeps the value and pattern, but the original exception is not attached
			// as the cause.
			throw new RuntimeException("formatTimestamp(" + value + ", " + pattern + ") " + e.getMessage());
		}

		return s;
	}
	public static synchronized String formattimestamp(java.util.Date value, String pattern, String nullString) {
		SafeDateFormat df;
		String s = null;

		if (value == null) {
			return nullString;
		}

		try {
			df = (SafeDateFormat) _allFormats.get(pattern);

			if (df == null) {
				df = new SafeDateFormat(pattern);
				_allFormats.put(pattern, df);
			}

			s = df.format(value);
		} catch (RuntimeException e) {
			throw new RuntimeException("formatTimestamp(" + value + ", " + pattern + ") " + e.getMessage());
		}

		return s;
	}
	/**
	 * Formats a message pattern with the given parameters, caching the
	 * MessageFormat per pattern.
	 * 
	 * @param msg The message pattern
	 * @param params The values to insert into the pattern
	 * @return The formatted message
	 */
	public static synchronized String formatMessage(String msg, Object[] params) {
		// Entries are never removed, so each distinct message text stays cached for the life of
		// the class.
		MessageFormat fmt = (MessageFormat) _allMessages.get(msg);

		if (fmt == null) {
			fmt = new MessageFormat(msg);
			_allMessages.put(msg, fmt);
		}

		return fmt.format(params);
	}


	static {
        _allFormats = new HashMap();
        // Bracketed aliases map to fixed formatters. "[shortdate][time]" and "[shortdate] [time]"
        // both give yyyy-MM-dd HH:mm:ss.
        _allFormats.put("[shortdate][time]", Text._datetimeFormat);
        _allFormats.put("DD/MM/YYYY", Text._euroFormat);
        _allFormats.put("[shortdate] [time]", Text._datetimeFormat);
        _allFormats.put("[shortdate]", Text._dateFormat);
        _allFormats.put("[time]", Text._timeFormat);

        _decimalFormat.applyPattern("#.########");

		_allMessages = new HashMap();
    }
}
