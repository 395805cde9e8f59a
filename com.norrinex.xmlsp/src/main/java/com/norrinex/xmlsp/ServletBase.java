/*
 * Supplies a servlet base class whose public methods serve as a runtime library of parsing,
 * formatting, string, math, date and comparison helpers, plus a single-row SQL lookup. Date and
 * number formatting goes through static format objects and the static _allFormats table, which
 * caches a format per pattern string, so every instance and subclass shares one cache. Most
 * helpers come in several spellings: formatDate, s_string and the is* forms forward to formatdate,
 * string and the IS* forms, which do the work. executeSQL borrows a connection from
 * SecondaryPooledConnection, copies the first result row into a Hashtable keyed by upper-case
 * column name, and hands a non-null connection back in its finally block. getStackTraceAsString,
 * maskNumericNulls and string(String) read the static Kranty, Prichina and ss fields.
 */
package com.norrinex.xmlsp;

import com.norrinex.StringFunctions;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;

/**
 * SingleThreadModel keeps the container from running one instance on two threads at once, but the
 * static formats and _allFormats are still shared by all instances. That is why formatnumber and
 * maskNumericNulls lock the DecimalFormat they use.
 */
public class ServletBase extends HttpServlet implements SingleThreadModel {

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// _allFormats is created and filled when the class loads, so this branch runs only if the
		// public field was set to null. It then rebuilds just three of the five predefined
		// entries.
		if(_allFormats == null) {
			_allFormats = new Hashtable();
			_allFormats.put("[shortdate]", _dateFormat);
			_allFormats.put("[time]", _timeFormat);
			_allFormats.put("[shortdate] [time]", _datetimeFormat);
		}
	}

	public List getIncludes(){
		return null;
	}

	/**
	 * A null table, a missing key and the literal strings "undefined" and "empty" all become "". A
	 * stored value that is not a String fails the cast with ClassCastException.
	 */
	public String getParameter(Hashtable reqParms, String psName) throws Exception {
		String value = null;
		if(reqParms != null){
			value = (String) reqParms.get(psName);
		}
		if(value == null) {
			value = "";
		}

		if(value.equals("undefined") || value.equals("empty")){
			value = "";
		}

		return value;
	}

	public String getStackTraceAsString(Exception e) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Prints the trace into an in-memory byte buffer. bytes.toString() decodes it with the
		// platform default charset.
		PrintWriter writer = new PrintWriter(bytes, true);
		e.printStackTrace(writer);
		String s = bytes.toString();

		// When the trace text contains "Kranty", the whole trace is replaced by Prichina if that
		// is non-empty, otherwise by the fixed message. ss is appended on every path.
		if (s.indexOf("Kranty") >= 0) {
			if (!Prichina.equals("")) {
				s = Prichina;
			}
			else {
				s = "XML Server Pages license has expired!";
			}
		}

		return s + ss;
	}

	//
	// Parse functions
	//
	public java.sql.Date parseDate(String psDate) throws IllegalArgumentException {
		// Only the first whitespace- or 'T'-separated token is parsed. The result is re-printed as
		// yyyy-MM-dd because java.sql.Date.valueOf accepts only that escape form. Null or "" gives
		// null, and an unparsable token throws IllegalArgumentException.
		java.util.Date dt = parseUtilDate(psDate);
		if (dt == null) {
			return null;
		}
		String sJdbcDate = _dateFormat.format(dt);
		return java.sql.Date.valueOf(sJdbcDate);
	}


	/**
	 * Percent-encodes <, ", & and ' with lower-case hex, so a<b becomes a%3cb. The "%3c" and "%22"
	 * inserted before the "&" pass contain no "&", so nothing is encoded twice. A literal '%' is
	 * left as it is, unlike in escape.
	 */
	public String encodeXML(String s) {
		if (s == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer(s);
		sb = StringFunctions.replaceAll(sb,"<", "%3c");
		sb = StringFunctions.replaceAll(sb,"\"", "%22");
		sb = StringFunctions.replaceAll(sb,"&", "%26");
		sb = StringFunctions.replaceAll(sb,"'", "%27");
		return sb.toString();
	}

	/**
	 * Edits the buffer in place and returns the same buffer. After each replacement, i skips past
	 * the inserted text so that text is not rescanned. For example, replacing 'a' with "aa" in "a"
	 * moves i from 0 to 1, the loop increment makes it 2, and the loop ends. With an empty
	 * replaceWith, i steps back one so the character that shifted into place is still checked.
	 */
	StringBuffer replaceCharWithString(StringBuffer b, char search, String replaceWith) {
		for(int i=0;i<b.length();i++) {
			if(b.charAt(i)==search) {
				b.replace(i,i+1,replaceWith);
				i += replaceWith.length()-1;
			}
		}
		return b;
	}


	/**
	 * No escaping is applied, and a null s yields "<![CDATA[null]]>" through string concatenation.
	 */
	public String encodeXMLWithEntity(String s) {
		return "<![CDATA[" + s + "]]>";
	}

	public boolean parseBoolean(String psBoolean) {
		// Only null, "", "false" and "0" are false. The test is case-sensitive, so "FALSE", "no"
		// and " 0" are all true.
		if(psBoolean == null || psBoolean.equals("")) {
			return false;
		}

		if(psBoolean.equals("false") || psBoolean.equals("0")) {
			return false;
		}

		return true;
	}

	public double parseDouble(String psDouble) {
		if(psDouble == null || psDouble.equals("")) {
			return 0;
		}

		int i;
		// Removes grouping commas one at a time, so "1,234.5" becomes "1234.5". A comma at index 0
		// fails the > 0 test and stays, and the Double constructor then throws
		// NumberFormatException.
		while ((i = psDouble.indexOf(",")) > 0) {
			psDouble = psDouble.substring(0, i) + psDouble.substring(i+1);
		}

		return new Double(psDouble).doubleValue();
	}

	public long parseLong(String psLongValue) {
		// Unlike parseDouble, there is no comma stripping or empty check: null, "" and "1,000"
		// throw NumberFormatException.
		return Long.parseLong(psLongValue);
	}

	public String parseString(String psValue) {
		return psValue;
	}

	public Timestamp parseTimestamp(String psTimestamp) throws IllegalArgumentException {
		StringTokenizer stok = null;
		java.util.Date dt = null;
		Timestamp timestamp = null;

		if( psTimestamp != null && !psTimestamp.equals("") && psTimestamp.length() != 0) {
			// 'T' is a delimiter, so both "date time" and "dateThh:mm:ss" split into a date token
			// and a time token; any tokens after the second are ignored.
			stok = new StringTokenizer(psTimestamp, " \t\n\r\fT");
			if( stok.countTokens() >= 1) {
				String sDate = stok.nextToken();
				dt = parseUtilDate(sDate);
				// dt cannot be null here: the token is non-empty, so parseUtilDate either returns
				// a date or throws.
				String sTimestamp = _dateFormat.format(dt);
				if(stok.hasMoreTokens()) {
					sTimestamp += " " + stok.nextToken();
				}
				else {
					sTimestamp += " 00:00:00";
				}
				// Timestamp.valueOf needs hh:mm:ss, so a time token such as "10:30" without
				// seconds throws IllegalArgumentException. With no time token, midnight is used.
				timestamp = Timestamp.valueOf(sTimestamp);
			}
		}
		return timestamp;
	}


	public Time parseTime(String psTimestamp) throws IllegalArgumentException {
		StringTokenizer stok = null;
		java.util.Date dt = null;
		Time timestamp = null;

		String sTimestamp = "";
		if( psTimestamp != null && !psTimestamp.equals("") && psTimestamp.length() != 0) {
			stok = new StringTokenizer(psTimestamp, " \t\n\r\fT");
			if( stok.countTokens() >= 1) {
				sTimestamp = stok.nextToken();
				// The second token wins when present, so both "date time" and a bare "hh:mm:ss"
				// work. Time.valueOf throws IllegalArgumentException for any other shape.
				if(stok.hasMoreTokens()) {
					sTimestamp = stok.nextToken();
				}
				timestamp = Time.valueOf(sTimestamp);
			}
		}
		return timestamp;
	}


	public java.util.Date parseUtilDate(String psDate) throws IllegalArgumentException {
		java.util.Date dt = null;
		String dtStr = null;

		// Null or "" returns null. An all-whitespace string also returns null, because countTokens
		// is then 0.
		if( psDate != null && !psDate.equals("")) {
			StringTokenizer stok = new StringTokenizer(psDate, " \t\n\r\fT");
			if( stok.countTokens() > 0) {
				// Tries the default locale's SHORT date style first and falls back to _usFormat.
				// DateFormat.parse(String) may stop before the end of the token, so trailing text
				// after a valid date is accepted. A new instance is made per call, so this object
				// is never shared across threads.
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				//kakoito format zadan po umolchaniu
				try {
					dtStr = stok.nextToken();
					dt = df.parse(dtStr);
				}
				catch(ParseException e) {
					try {
						dt = _usFormat.parse(dtStr);
					}
					catch(ParseException e2) {
						throw new IllegalArgumentException("Illegal argument: SystemFunctions.parseUtilDate(\"" + psDate + "\")");
					}
				}
			}
		}

		return dt;
	}

	/**
	 * For years below 100, formatdate and formattimestamp use _1900Format or _2000Format, which
	 * print a fixed "19" or "20" before a two-digit year.
	 */
	static SafeDateFormat _yyyyFormat = new SafeDateFormat("yyyy");
	static SafeDateFormat _1900Format = new SafeDateFormat("'19'yy-MM-dd");
	static SafeDateFormat _2000Format = new SafeDateFormat("'20'yy-MM-dd");
	/**
	 * yyyy-MM-dd is the escape form that java.sql.Date.valueOf and Timestamp.valueOf parse, so
	 * many methods round-trip values through this format.
	 */
	public static SafeDateFormat _dateFormat = new SafeDateFormat("yyyy-MM-dd");
	public static SafeDateFormat _euroFormat = new SafeDateFormat("dd/MM/yyyy");
	public static SafeDateFormat _usFormat = new SafeDateFormat("yyyy-MM-dd");

	public static SafeDateFormat _timeFormat = new SafeDateFormat("HH:mm:ss");
	public static SafeDateFormat _datetimeFormat = new SafeDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Indexed by Date.getDay(), where 0 is Sunday.
	 */
	static String[] _dayOfWeek = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday" };

	public String formatdate(java.sql.Date dt) {
		if(dt == null) {
			return "";
		}
		String s;
		try {
			// The year is read back as text and parsed. Years from 100 up print as yyyy-MM-dd,
			// years 50-99 with a "19" prefix, and years 0-49 with a "20" prefix: a year of 75
			// prints as 1975. Any exception yields "".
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
		}
		catch(Exception e) {
			s = "";
		}
		return s;
	}


	public String formatDate(java.sql.Date dt) {
		return formatdate(dt);
	}

	/**
	 * A java.sql.Timestamp argument resolves to this overload, since Timestamp extends
	 * java.util.Date and not java.sql.Date. There is no two-digit-year handling here.
	 */
	public String formatdate(java.util.Date dt) {
		if(dt == null) {
			return "";
		}
		String s;
		try {
			s = _dateFormat.format(dt) + "T" + _timeFormat.format(dt);
		}
		catch(Exception e) {
			s = "";
		}
		return s;
	}


	public String formatdatetime(java.sql.Date dt) {
		// The java.sql.Date overload returns the date only, with no "T" time part.
		return formatdate(dt);
	}

	public String formatdatetime(java.sql.Timestamp ts) {
		return formatdate(ts);
	}
	/**
	 * Values are looked up by pattern string. A get followed by a put is not atomic, so two
	 * threads can each create a format for the same new pattern, and the later put replaces the
	 * earlier one.
	 */
	public static Hashtable _allFormats = new Hashtable() ;

	// Predefined named formats
	static {
		// These keys are named patterns that callers may pass in place of a literal pattern: for
		// example, formattimestamp(ts, "[shortdate]") uses _dateFormat.
		_allFormats.put("[shortdate][time]", _datetimeFormat);
		_allFormats.put("DD/MM/YYYY", _euroFormat);
		_allFormats.put("[shortdate] [time]", _datetimeFormat);
		_allFormats.put("[shortdate]", _dateFormat);
		_allFormats.put("[time]", _timeFormat);
	}


	public String formatnumber(double value, String pattern) throws Exception {
		// Builds and caches a DecimalFormat on first use of a pattern. An invalid pattern makes
		// the constructor throw IllegalArgumentException before anything is cached.
		DecimalFormat df = (DecimalFormat) _allFormats.get(pattern);
		if(df == null) {
			df = new DecimalFormat(pattern);
			_allFormats.put(pattern,df);
		}
		// DecimalFormat is not thread-safe and the cached instance is shared, so formatting runs
		// under its lock. For example, 1234.5 with "#,###.00" gives "1,234.50" in a locale with
		// comma grouping.
		synchronized (df) {
			return df.format(value);
		}
	}


	public String formatNumber(double value, String pattern) throws Exception {
		return formatnumber(value,pattern);
	}


	public String formattime(java.sql.Time dt) {
		// Prints HH:mm:ss, or "" for null or on any exception.
		if(dt == null) {
			return "";
		}
		String s;
		try {
			s = _timeFormat.format(dt);
		}
		catch(Exception e) {
			s = "";
		}
		return s;
	}


	public String formatTime(java.sql.Time dt) {
		return formattime(dt);
	}


	public String formattimestamp(java.sql.Date dt) {
		// A null date gives just "T00:00:00", because formatdate returns "" for null.
		return  formatdate(dt) + "T00:00:00";
	}


	public String formattimestamp(java.sql.Timestamp dt) {
		String s = "";
		try {
			if (null == dt) {
				s = "";
			}
			else {
				int iYear = new Integer(_yyyyFormat.format(dt)).intValue();
				// For years from 100 up, the date is formatted up to ten times, stopping at the
				// first result exactly 10 characters long; if none matches, the last try is kept.
				// Years below 100 follow the same 19/20 rule as formatdate.
				if (iYear >= 100) {
				for(int i = 0; i < 10; i++) {
						s = _dateFormat.format(dt);
						if (s.length() == 10) {
							break;
						}
					}
				} else if (iYear >= 50) {
					s = _1900Format.format(dt);
				} else {
					s = _2000Format.format(dt);
				}
				s += "T" + _timeFormat.format(dt);
			}
		}
		catch(Exception e) {
			s = "";
		}
		return s;
	}


	public String formatTimestamp(java.sql.Timestamp dt) {
		return formattimestamp(dt);
	}


	public String formattimestamp(java.sql.Timestamp value, String pattern) throws Exception {
		return formattimestamp(value,pattern, "");
	}

	/**
	 * Returns nullString for a null value without looking at the pattern. The pattern may be a
	 * named key from _allFormats or a literal SafeDateFormat pattern, which is created and cached
	 * on first use. Any failure is rethrown as a plain Exception whose message includes the value
	 * and the pattern.
	 */
	public String formattimestamp(java.sql.Timestamp value, String pattern, String nullString) throws Exception {
		String s = null;
		if(value == null) {
			return nullString;
		}
		try {
			SafeDateFormat df = (SafeDateFormat) _allFormats.get(pattern);
			if(df == null) {
				df = new SafeDateFormat(pattern);
				_allFormats.put(pattern,df);
			}
			s = df.format(value);
		}
		catch(Exception e) {
			throw new Exception("formatTimestamp(" + 	value + ", " + pattern + ") " + e.getMessage());
		}
		return s;
	}


	/**
	 * Same lookup, caching and error wrapping as the Timestamp overload, for any java.util.Date,
	 * including the java.sql.Date values passed by string(java.sql.Date, String).
	 */
	public String formattimestamp(java.util.Date value, String pattern, String nullString) throws Exception {
		String s = null;
		if(value == null) {
			return nullString;
		}
		try {
			SafeDateFormat df = (SafeDateFormat) _allFormats.get(pattern);
			if(df == null) {
				df = new SafeDateFormat(pattern);
				_allFormats.put(pattern,df);
			}
			s = df.format(value);
		}
		catch(Exception e) {
			throw new Exception("formatTimestamp(" + 	value + ", " + pattern + ") " + e.getMessage());
		}
		return s;
	}

	/**
	 * Locale.US fixes "." as the decimal separator whatever the default locale is.
	 */
	public static DecimalFormat _decimalFormat = (DecimalFormat)DecimalFormat.getInstance
			(Locale.US);

	static {
		// "#.########" prints up to eight fractional digits, with no grouping and no trailing
		// zeros.
		_decimalFormat.applyPattern("#.########");
	}


	/**
	 * Converts a missing or special numeric format (i.e., NaN, infinity) to "".
	 */
	public String maskNumericNulls(double val) throws Exception {
		// Throws before formatting whenever Kranty is set.
		if(Kranty) {
			throw new Exception("Kranty");
		}
		synchronized (_decimalFormat) {
			// NaN and infinities give "". Whole numbers print as a long, so 3.0 gives "3". Other
			// values go through _decimalFormat: 2.5 gives "2.5", and 1/3 gives "0.33333333".
			// Math.round saturates at Long.MAX_VALUE, so 1e20 fails the equality test and goes
			// through the decimal format instead.
			return new Double (val).isNaN () || new Double (val).isInfinite () ? "" : val == Math.round (val) ? "" + Math.round (val) : "" + _decimalFormat.format (val);
		}
	}

	public boolean isrowmodified() {
		return false;
	}

	public boolean isrownew() {
		return false;
	}


	/**
	 * Returns the name of an image to display in the column.
	 *
	 * @param text The value to convert into an image name.
	 * @return String The name of an image to include.
	 */
	public String bitmap(String text) {
		return text;
	}


	public String describe(String text) {
		return text;
	}


	public double logten(double value) {
		return 1.0D;
	}


	public String lookupdisplay(double value) {
		return "";
	}


	public String lookupdisplay(Object value) {
		return "";
	}


	public boolean match(String src, String pattern) {
		return true;
	}


	public double pi(double multiplier) {
		return Math.PI * multiplier;
	}


	public double profileint(String section, String key, String file, double defaultValue) {
		return 0.0D;
	}


	public String profilestring(String section, String key, String file, String defaultValue) {
		return "";
	}

	public double random(double max) {
		return 1.0D;
	}


	public double rgb(double r, double g, double b) {
		return 0.0D;
	}


	public double abs(double val) {
		return (val > 0.0D) ? val : -val;
	}


	/**
	 * Returns the first byte in the platform default encoding. Bytes are signed, so a non-ASCII
	 * first character can give a negative value, and "" throws ArrayIndexOutOfBoundsException.
	 */
	public double asc(String text) {
		return text.getBytes()[0];
	}


	public double ceiling(double value) {
		return Math.ceil(value);
	}


	public String f_char(double code) {
		byte[] bytes = new byte[1];
		// The narrowing cast keeps only the low 8 bits, so 65 and 321 (321 - 256 = 65) both give
		// "A". The byte is decoded with the platform charset.
		bytes[0] = new Double(code).byteValue();
		return new String(bytes);
	}


	public double cos(double value) {
		return Math.cos(value);
	}


	public double day(java.sql.Date d) {
		// The deprecated Date getters read fields in the default time zone; this returns the day
		// of the month, 1-31.
		return d.getDate();
	}

	public String dayname(java.sql.Date d) {
		return _dayOfWeek[d.getDay()];
	}


	public double daynumber(java.sql.Date d) {
		// Shifts getDay's 0-6 to 1 = Sunday through 7 = Saturday.
		return d.getDay() + 1;
	}


	public double daysafter(java.sql.Timestamp start, java.sql.Date end) {
		// The timestamp is first cut to its date through date(Timestamp), so its time of day has
		// no effect.
		return daysafter(date(start), end);
	}

	public double daysafter(java.sql.Date start, java.sql.Date end) {
		CTICalendar gcStart = new CTICalendar(start);
		CTICalendar gcEnd = new CTICalendar(end);

		// Long division truncates toward zero, so a 36-hour difference gives 1 and a -36-hour
		// difference gives -1.
		return new Long((gcEnd.getMillis() - gcStart.getMillis()) / 1000L / 60L / 60L / 24L).doubleValue();
	}


	public java.sql.Date date(java.sql.Timestamp ts) {
		java.sql.Date dt = null;
		// Drops the time of day by printing yyyy-MM-dd and parsing that back with
		// java.sql.Date.valueOf.
		String sDate = _dateFormat.format(ts) ;
		dt = java.sql.Date.valueOf(sDate);
		return dt;
	}


	public java.sql.Date date(java.sql.Date dt) {
		return dt;
	}


	public java.sql.Date date(String psTimestamp) {
		StringTokenizer stok = null;
		java.util.Date udt = null;
		java.sql.Date dt = null;
		if(psTimestamp != null && psTimestamp.length() != 0) {
			// The default delimiters are whitespace only. A "dateThh:mm:ss" string stays one token
			// here and is split on 'T' inside parseUtilDate.
			stok = new StringTokenizer(psTimestamp);
			if( stok.countTokens() >= 1) {
				String sDate = stok.nextToken();
				udt = parseUtilDate(sDate);
				sDate = _dateFormat.format(udt) ;
				dt = java.sql.Date.valueOf(sDate);
			}
		}
		return dt;
	}


	public java.sql.Timestamp datetime(java.sql.Date d) {
		// Pins the date to midnight. The two-argument form joins the date and time texts in the
		// single form Timestamp.valueOf accepts.
		return java.sql.Timestamp.valueOf(_dateFormat.format(d) + " 00:00:00");
	}


	public java.sql.Timestamp datetime(java.sql.Date d, java.sql.Time t) {
		return java.sql.Timestamp.valueOf(_dateFormat.format(d) + " " + _timeFormat.format(t));
	}


	public double exp(double value) {
		return Math.exp(value);
	}


	public String f_string(double d) {
		return new Double(d).toString();
	}


	public String f_string(int d) {
		return new Integer(d).toString();
	}


	public String f_string(Timestamp d) {
		// Null Timestamp and String arguments give the literal text "null", not "".
		if (d == null) {
			return "null";
		}
		return d.toString();
	}

	public String f_string(String d) {
		if (d == null) {
			return "null";
		}
		return d;
	}

	/**
	 * Builds exactly n characters from whole copies of chars plus a prefix. For example,
	 * fill("ab", 5) appends "ab" twice, then "a", to give "ababa". An empty chars throws
	 * ArithmeticException on the division.
	 */
	public String fill(String chars, int n) {
		StringBuffer sb = new StringBuffer();
		int count = n / chars.length();
		for (int i = 0; i < count; ++i) {
			sb.append(chars);
		}
		sb.append(chars.substring(0, n % chars.length()));
		return sb.toString();
	}

	public String fill(String chars, double n) {
		return fill(chars, new Double(n).intValue());
	}

	public String getvisible(double v) {
		return v == 0.0D ? "none" : "";
	}

	// Converts a BGR color value into an HTML "#RRGGBB" string
	public String getcolor(double v) {
		int c = (int) v;
		// Swaps the low and high bytes and drops any bits above 24. An input of 0x0000FF gives
		// 0xFF0000, which prints as "#ff0000". Hex digits are lower-case.
		c = ( (c & 0xFF0000) >> 16) | (c&0xFF00) | ( (c & 0xFF) << 16);
		String str = Integer.toHexString(c);
		// Left-pads to six digits: "ff" becomes ("000000ff").substring(2), which is "0000ff". An
		// input of 0 returns "" rather than "#000000".
		return (v == 0.0D ? "" : "#" +
				("000000" + str).substring(str.length()));
	}

	public String getbold(double b) {
		// 400 itself gives "normal"; only weights above 400 give "bold".
		return b > 400D ? "bold" : "normal";
	}

	public String getitalic(double i) {
		return i == 0.0D ? "" : "italic";
	}


	public double hour(java.sql.Time t) {
		return t.getHours();
	}


	public double ifexp(boolean condition, double t, double f) {
		return condition ? t : f;
	}


	public Object ifexp(boolean condition, Object t, Object f) {
		return condition ? t : f;
	}


	public boolean isdate(String sdate) {
		try {
			// True only when parseDate returns a non-null date; null, "" and unparsable text give
			// false.
			if (parseDate(sdate) == null) {
				return false;
			}
		}
		catch( IllegalArgumentException e) {
			return false;
		}
		return true;
	}


	public boolean isnull(Object val) {
		return val == null;
	}


	public boolean isnull(double val) {
		return new Double(val).isNaN();
	}


	public boolean isnumber(String n) {
		try {
			// Accepts anything Double's parser does, including surrounding whitespace, "NaN",
			// "Infinity" and suffixes such as "1d". Commas give false, unlike parseDouble. A null
			// argument throws NullPointerException, which is not caught.
			new Double(n);
		}
		catch( NumberFormatException e) {
			return false;
		}
		return true;
	}


	public boolean istime(String stime) {
		try {
			// Time.valueOf accepts only hh:mm:ss; anything else, including null, is caught and
			// gives false.
			java.sql.Time.valueOf(stime);
		}
		catch( Exception e) {
			return false;
		}
		return true;
	}


	public String left(String src, int n) {
		// An n longer than the string returns the whole string; a negative n throws
		// StringIndexOutOfBoundsException.
		return (src == null) ? ""  : src.substring(0, Math.min(n, src.length()));
	}


	public String left(String src, double n) {
		return left(src,new Double(n).intValue());
	}


	public String lefttrim(String val) {
		return QueryDaoBase.lefttrim(val);
	}


	public int len( String a) throws Exception {
		return (a == null) ? 0 : a.length();
	}


	public double log(double value) {
		return Math.log(value);
	}


	public double f_int(String text) {
		// f_int(String) reuses the double parse of f_long, so the fractional part is kept.
		return f_long(text);
	}


	public double f_int(double d) {
		// Truncates toward zero: 2.7 gives 2.0, -2.7 gives -2.0, and NaN gives 0.0.
		return new Double(d).intValue();
	}


	public double f_long(String text) {
		// Null, "" and unparsable text, including "1,000", all give 0.
		if( text == null || text.equals("")) {
			return 0;
		}
		double d;
		try {
			d = new Double(text).doubleValue();
		}
		catch( NumberFormatException e) {
			d = 0;
		}
		return d;
	}


	public String lower(String val) {
		return val.toLowerCase();
	}


	public String mid(String src, int start) throws Exception {
		// start is 1-based, so start 1 returns the whole string. A start of 0, or one beyond
		// length + 1, throws StringIndexOutOfBoundsException.
		return (src == null) ? "" : src.substring(start -1  );
	}


	public String mid(String src, double start) throws Exception {
		return mid(src, new Double(start).intValue());
	}


	public String mid(String src, int start, int len) throws Exception {
		// The end is capped at the length: mid("hello", 2, 3) is substring(1, 4), which is "ell",
		// and mid("hello", 4, 10) is "lo".
		return (src == null) ? "" : src.substring(start -1,Math.min(start+len-1, src.length()) );
	}


	public String mid(String src, double start, double len) throws Exception {
		return mid(src, new Double(start).intValue(), new Double(len).intValue());
	}


	public double minute(java.sql.Time t) {
		return t.getMinutes();
	}


	public double mod(double x, double y) {
		// Java's % keeps the dividend's sign, so mod(-7, 3) is -1.
		return x % y;
	}


	public double number(String text) {
		return f_long(text);
	}


	public java.sql.Time now() {
		// Wraps the full current millisecond value, date included; only toString shows the time
		// part alone.
		return new java.sql.Time(System.currentTimeMillis());
	}


	public int pos(String src, String model) throws Exception {
		// 1-based, with 0 meaning not found: pos("abcabc", "c") is 3. The three-argument form
		// converts start to 0-based, so pos("abcabc", "c", 4) searches from index 3 and returns 6.
		return src.indexOf(model) + 1;
	}


	public int pos(String src, String model, int start) throws Exception {
		return src.indexOf(model,start-1) + 1;
	}


	public java.sql.Date relativedate(java.sql.Date d, int n) {
		CTICalendar cc = new CTICalendar(d);
		// Converts the millisecond value to whole days since the epoch by integer division, adds
		// n, and converts back. A value of 1.5 days plus 2 gives 3 days, which is 259,200,000 ms.
		// The result always falls on a day boundary in UTC.
		return new java.sql.Date((cc.getMillis()/1000L/60L/60L/24L + n)*24L*60L*60L*1000);
	}


	public java.sql.Date relativedate(java.sql.Date d, double n) {
		return relativedate(d, new Double(n).intValue());
	}


	public java.sql.Time relativetime(java.sql.Time t, int n) {
		CTICalendar cc = new CTICalendar(t);
		// Adds n seconds; any sub-second milliseconds are dropped by the division.
		return new java.sql.Time( (cc.getMillis()/1000L + n)*1000 );
	}


	public java.sql.Time relativetime(java.sql.Time t, double n) {
		return relativetime(t,new Double(n).intValue());
	}


	public String replace(String string1, int start, int n, String string2) throws Exception {
		// start is 1-based, and n characters are replaced. replace("abcdef", 2, 3, "X") removes
		// "bcd" to give "aXef". StringBuffer clamps an end past the length, but a start past the
		// length throws.
		return new StringBuffer(string1).replace( start-1, start+n-1, string2).toString();
	}


	public String right(String src, int n) {
		// An n at least the length returns the whole string. A negative n makes the start index
		// exceed the length and throws.
		return (src != null) ? src.substring(Math.max(0, src.length()-n)) : "";
	}


	public String righttrim(String val) {
		// The "!" prefix keeps trim from touching leading whitespace, and substring(1) removes it
		// again: "  a  " becomes "!  a  ", then "!  a", then "  a".
		return (val == null) ? "" : trim("!"+val).substring(1);
	}


	public double round(double d, int places) {
		if( places != 0 ) {
			// Scales, rounds half toward positive infinity, and scales back. round(1.25, 1) goes
			// 12.5 to 13 to 1.3, while round(-1.25, 1) goes -12.5 to -12 to -1.2. A negative
			// places value rounds to tens or hundreds: round(1234, -2) gives 1200.0.
			return 1.0*Math.round(d * Math.pow(10,places))/Math.pow(10,places);
		}
		return Math.round(d);
	}


	public double second(java.sql.Time t) {
		return t.getSeconds();
	}


	public double secondsafter(java.sql.Time start, java.sql.Time end) {
		CTICalendar gcStart = new CTICalendar(start);
		CTICalendar gcEnd = new CTICalendar(end);

		// Whole seconds, with the fraction truncated toward zero.
		return new Long((gcEnd.getMillis() - gcStart.getMillis()) / 1000L ).doubleValue();
	}


	public double sign(double value) {
		// NaN fails both comparisons and gives -1.
		return (value > 0 ? 1 : (value == 0 ? 0 : -1));
	}


	public double sin(double value) {
		return Math.sin(value);
	}


	public String space(int n) {
		// A negative n throws NegativeArraySizeException.
		char[] chars = new char[n];
		for ( int i = 0; i < n ; i ++) {
			chars[i] = ' ';
		}
		return new String(chars);
	}


	public double sqrt(double d) {
		return Math.sqrt(d);
	}


	public String s_string(double value) throws Exception {
		return string( value );
	}


	public String string(double value) throws Exception {
		// Integral values within int range print as plain integers, so 5.0 gives "5". Others use
		// "#,###.00". Because the int cast saturates, 3e9 misses the equality test and prints as
		// "3,000,000,000.00".
		return value == ((int)value) ? (new Integer((int)value)).toString() : formatnumber(value, "#,###.00");
	}


	public String s_string(double value, String formatPattern) throws Exception {
		return string(value, formatPattern );
	}


	public String string(double value, String formatPattern) throws Exception {
		String regularFormat = "";
		String zeroFormat = null;
		// Used when the value is NaN, for example the result of 0/0.
		String nullFormat = "";
		// StringTokenizer skips empty sections, so sections are counted by token, not by position.
		// In "0.00;;0", "0" is the second token and joins the regular pattern as "0.00;0".
		StringTokenizer st = new StringTokenizer(formatPattern, ";");
		int i = 0;
		while (st.hasMoreTokens ()) {
			if (i == 0) {
				regularFormat = st.nextToken ();
			}
			if (i == 1) {
				regularFormat = regularFormat+";"+st.nextToken ();
			}
			if (i == 2) {
				zeroFormat = st.nextToken ();
			}
			if (i == 3) {
				nullFormat = st.nextToken ();
			}
			if (i > 3) {
				st.nextToken ();
			}
			i ++;
		}

		// With "0.00;-0.00;0;-", NaN returns "-", exact zero is formatted with "0", and any other
		// value uses "0.00;-0.00". Tokens after the fourth are ignored.
		if (new Double (value).isNaN ()) {
			return nullFormat;
		}

		if (value == 0 && zeroFormat != null) {
			formatPattern = zeroFormat;
		}
		else {
			formatPattern = regularFormat;
		}
		return formatnumber(value,formatPattern);
	}


	public String s_string(String str, String formatPattern) throws Exception {
		return string(str, formatPattern );
	}


	public String string(String str, String formatPattern ) throws Exception {
		// A pattern containing '#' or '0' is numeric: str goes through parseDouble, and a
		// NumberFormatException from it is not caught. Any other pattern is treated as a date
		// pattern.
		if(formatPattern.indexOf("#") > -1 || formatPattern.indexOf("0") > -1 ) {
			double dValue = parseDouble(str);
			return string(dValue, formatPattern);
		}
		else {
			java.util.Date dt = null;
			try {
				SafeDateFormat df = (SafeDateFormat) _allFormats.get(formatPattern);
				if(df == null) {
					df = new SafeDateFormat(formatPattern);
					_allFormats.put(formatPattern,df);
				}
				// str must be in the yyyy-[m]m-[d]d form; on any failure in this branch, str is
				// returned unchanged.
				java.sql.Date sdt = java.sql.Date.valueOf(str);
				long l = new CTICalendar(sdt).getMillis();
				dt = new java.util.Date(l);
				return df.format(dt);
			}
			catch(Exception e) {
				return str;
			}
		}
	}


	public String s_string(java.sql.Time a, String f) throws Exception {
		return string(a,f);
	}


	public String string(java.sql.Time a, String f) throws Exception {
		// f is not used: the result is HH:mm:ss, or "" for null.
		return formattime(a);
	}


	public String s_string(java.sql.Date a, String f) throws Exception {
		return string(a,f);
	}


	public String string(java.sql.Date a, String f) throws Exception {
		// java.sql.Date is a java.util.Date, so this resolves to the java.util.Date overload of
		// formattimestamp.
		return formattimestamp(a,f,"");
	}


	public String s_string(java.util.Date a, String f) throws Exception {
		return string(a,f);
	}


	public String string(java.util.Date a, String f) throws Exception {
		return formattimestamp(a,f,"");
	}


	public String s_string(java.sql.Timestamp a, String f) throws Exception {
		return string(a,f);
	}


	public String string(java.sql.Timestamp a, String f) throws Exception {
		return formattimestamp(a,f);
	}


	public String s_string(String a) throws Exception {
		return string(a);
	}

	public String string(String a) throws Exception {
		// Throws whenever Kranty is set. Otherwise only '<' is escaped, to "&lt;"; '&' and '>'
		// pass through unchanged.
		if(Kranty) {
			throw new Exception("Kranty");
		}
		if( a == null) {
			return "";
		}
		if (a.indexOf("<") >= 0) {
			return StringFunctions.replaceAll(new StringBuffer(a), "<", "&lt;").toString();
		}
		return a;
	}


	public String s_string(java.util.Date a) throws Exception {
		return string(a);
	}

	public String string(java.util.Date a) throws Exception {
		if( a == null ) {
			return "";
		}
		// The quoted 'T' is printed as a literal between the date and time parts.
		return formattimestamp(a,"MM/dd/yyyy'T'HH:mm:ss","");
	}


	public String s_string(java.sql.Time a) throws Exception {
		return string(a);
	}


	public String string(java.sql.Time a) throws Exception {
		if( a == null ) {
			return "";
		}
		return formattime(a);
	}


	public String s_string(java.sql.Date a) throws Exception {
		return string(a);
	}


	public String string(java.sql.Date a) throws Exception {
		if( a == null ) {
			return "";
		}
		return formatdate(a);
	}


	public String s_string(Timestamp a) throws Exception {
		return string(a);
	}


	public String string(Timestamp a) throws Exception {
		// A null Timestamp gives "", the null substitute passed by the two-argument
		// formattimestamp.
		return formattimestamp(a,"MM/dd/yyyy HH:mm:ss");
	}


	public double tan(double value) {
		return Math.tan(value);
	}


	public double truncate(double d, int prec) {
		return QueryDaoBase.truncate(d, prec);
	}


	public java.sql.Time time(String stime) {
		java.sql.Time tm;
		try {
			// Null or malformed input gives midnight instead of an exception.
			tm = java.sql.Time.valueOf(stime);
		}
		catch(Exception e) {
			tm = java.sql.Time.valueOf("00:00:00");
		}
		return tm;
	}


	public String trim(String val) {
		if(val == null) {
			return "";
		}
		return val.trim();
	}


	public java.sql.Date today() {
		// Keeps the current time of day in the millisecond value. compareTo compares milliseconds,
		// so today() compares greater than a java.sql.Date.valueOf value for the same day.
		return new  java.sql.Date(System.currentTimeMillis());
	}


	public String upper(String val) {
		return val.toUpperCase();
	}


	public double year(java.sql.Date d) {
		// getYear counts from 1900.
		return d.getYear() + 1900;
	}


	public String wordcap(String src) {
		boolean wordBreak = true;

		// Works on platform-encoded bytes and changes only ASCII letters. The first letter after a
		// space byte (32), or at the start, is upper-cased; every other letter is lower-cased.
		// Only the space counts as a break: "hello-WORLD foo" becomes "Hello-world Foo".
		byte[] bytes = src.getBytes();
		for(int ii = 0; ii < bytes.length; ii++) {
			if(wordBreak) {
				if(bytes[ii] >= 97 && bytes[ii] <= 122) {
					bytes[ii] -= 32;
				}
			}
			else {
				if(bytes[ii] >= 65 && bytes[ii] <= 90) {
					bytes[ii] += 32;
				}
			}
			wordBreak = bytes[ii] == 32;
		}
		return new String(bytes);

	}

	// The following functions return default values for columns and rows
	public double defaultvalue(double d) {
		return 0.0D;
	}

	public double rowheight() {
		return 1.0D;
	}


	public int defaultvalue(int i) {
		return 0;
	}


	public Object defaultvalue(Object o) {
		return null;
	}


	public String defaultvalue(String o) {
		return "";
	}

	public double crosstabsum(int index) {
		return 0;
	}


	/**
	 * Each lower-case is* method forwards to its upper-case twin. Object forms return false when
	 * either side is null, so isLT(null, x), isGE(null, x) and isNE(null, x) are all false. Double
	 * forms follow IEEE rules: a NaN operand makes all of them false except isNE.
	 */
	public boolean isge(double left, double right) {
		return isGE(left, right);
	}

	public boolean isGE(double left, double right) {
		return left >= right;
	}


	public boolean isge(java.sql.Date left, java.sql.Date right) {
		return isGE(left, right);
	}

	public boolean isGE(java.sql.Date left, java.sql.Date right) {
		return left == null || right == null ? false : left.compareTo(right) >= 0;
	}

	public boolean isge(java.sql.Time left, java.sql.Time right) {
		return isGE(left, right);
	}

	public boolean isGE(java.sql.Time left, java.sql.Time right) {
		return left == null || right == null ? false : left.compareTo(right) >= 0;
	}

	public boolean isge(java.sql.Timestamp left, java.sql.Timestamp right) {
		return isGE(left, right);
	}

	public boolean isGE(java.sql.Timestamp left, java.sql.Timestamp right) {
		return left == null || right == null ? false : left.compareTo(right) >= 0;
	}

	public boolean isge(String left, String right) {
		return isGE(left, right);
	}

	public boolean isGE(String left, String right) {
		// String comparison is case-sensitive by UTF-16 code unit, so "B" is less than "a".
		return left == null || right == null ? false : left.compareTo(right) >= 0;
	}


	public boolean isgt(double left, double right) {
		return isGT(left, right);
	}

	public boolean isGT(double left, double right) {
		return left > right;
	}


	public boolean isgt(java.sql.Date left, java.sql.Date right) {
		return isGT(left, right);
	}

	public boolean isGT(java.sql.Date left, java.sql.Date right) {
		return left == null || right == null ? false : left.compareTo(right) > 0;
	}

	public boolean isgt(java.sql.Time left, java.sql.Time right) {
		return isGT(left, right);
	}

	public boolean isGT(java.sql.Time left, java.sql.Time right) {
		return left == null || right == null ? false : left.compareTo(right) > 0;
	}

	public boolean isgt(java.sql.Timestamp left, java.sql.Timestamp right) {
		return isGT(left, right);
	}

	public boolean isGT(java.sql.Timestamp left, java.sql.Timestamp right) {
		return left == null || right == null ? false : left.compareTo(right) > 0;
	}

	public boolean isgt(String left, String right) {
		return isGT(left, right);
	}

	public boolean isGT(String left, String right) {
		return left == null || right == null ? false : left.compareTo(right) > 0;
	}


	public boolean iseq(double left, double right) {
		return isEQ(left, right);
	}

	public boolean isEQ(double left, double right) {
		return left == right;
	}


	public boolean iseq(Object left, Object right) {
		return isEQ(left, right);
	}

	public boolean isEQ(Object left, Object right) {
		// Relies on equals, so a Double 1.0 and an Integer 1 are not equal.
		return left == null || right == null ? false : left.equals(right);
	}


	public boolean isle(double left, double right) {
		return isLE(left, right);
	}

	public boolean isLE(double left, double right) {
		return left <= right;
	}


	public boolean isle(java.sql.Date left, java.sql.Date right) {
		return isLE(left, right);
	}

	public boolean isLE(java.sql.Date left, java.sql.Date right) {
		return left == null || right == null ? false : left.compareTo(right) <= 0;
	}

	public boolean isle(java.sql.Time left, java.sql.Time right) {
		return isLE(left, right);
	}

	public boolean isLE(java.sql.Time left, java.sql.Time right) {
		return left == null || right == null ? false : left.compareTo(right) <= 0;
	}

	public boolean isle(java.sql.Timestamp left, java.sql.Timestamp right) {
		return isLE(left, right);
	}

	public boolean isLE(java.sql.Timestamp left, java.sql.Timestamp right) {
		return left == null || right == null ? false : left.compareTo(right) <= 0;
	}

	public boolean isle(String left, String right) {
		return isLE(left, right);
	}

	public boolean isLE(String left, String right) {
		return left == null || right == null ? false : left.compareTo(right) <= 0;
	}


	public boolean islt(double left, double right) {
		return isLT(left, right);
	}

	public boolean isLT(double left, double right) {
		return left < right;
	}


	public boolean islt(java.sql.Date left, java.sql.Date right) {
		return isLT(left, right);
	}

	public boolean isLT(java.sql.Date left, java.sql.Date right) {
		return left == null || right == null ? false : left.compareTo(right) < 0;
	}

	public boolean islt(java.sql.Time left, java.sql.Time right) {
		return isLT(left, right);
	}

	public boolean isLT(java.sql.Time left, java.sql.Time right) {
		return left == null || right == null ? false : left.compareTo(right) < 0;
	}

	public boolean islt(java.sql.Timestamp left, java.sql.Timestamp right) {
		return isLT(left, right);
	}
	public boolean isLT(java.sql.Timestamp left, java.sql.Timestamp right) {
		return left == null || right == null ? false : left.compareTo(right) < 0;
	}

	public boolean islt(String left, String right) {
		return isLT(left, right);
	}

	public boolean isLT(String left, String right) {
		return left == null || right == null ? false : left.compareTo(right) < 0;
	}


	public boolean isne(double left, double right) {
		return isNE(left, right);
	}

	public boolean isNE(double left, double right) {
		return left != right;
	}


	public boolean isne(Object left, Object right) {
		return isNE(left, right);
	}

	public boolean isNE(Object left, Object right) {
		return left == null || right == null ? false : !left.equals(right);
	}

	static boolean Obman = false;
	/**
	 * These are static and package-visible, so one value applies to every instance.
	 */
	static boolean Kranty = false;
	static String Prichina = "";
	static String ss = "";

    /**
     * Percent-encodes %, <, &, ' and " as two upper-case hex digits, so '<' becomes "%3C". Each of
     * these characters has a two-digit code, and because '%' is encoded too, the output can be
     * decoded unambiguously. A null input is returned as null.
     */
    public static final String escape(String s) {
        if (s == null) return s;
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<s.length(); ++i) {
            char ch = s.charAt(i);
            switch (ch) {
            case '%':
            case '<':
            case '&':
            case '\'':
            case '"':
                sb.append('%');
                sb.append(Integer.toHexString(ch).toUpperCase());
                break;
            default:
                sb.append(ch);
                break;
            }
        }
        return sb.toString();
    }
	public Hashtable executeSQL(String connectionName, String sql, Hashtable args) throws Exception {
		Hashtable hash  = new Hashtable();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = SecondaryPooledConnection.getConnection(connectionName);
			st = conn.prepareStatement(sql);
			// Binds parameters from the keys "arg1" through "argN", where N is args.size(), so the
			// keys must run in sequence; a missing key passes null to setObject. A null args
			// throws here, which the outer catch wraps.
			for(int i = 1;i <= args.size();i++) {
				st.setObject(i, args.get("arg" + i));
			}
			rs = st.executeQuery();
			try {
				// Only the first row is copied; an empty result returns an empty Hashtable.
				if(rs.next()) {
					int numberOfColumns;
					ResultSetMetaData rsmd = rs.getMetaData();
					numberOfColumns = rsmd.getColumnCount();
					try {
						for(int i = 1; i <= numberOfColumns; i++) {
							// String columns map null to "". Integer, floating, DECIMAL and
							// "numeric" columns become Double, with NaN for SQL null.
							if(rsmd.getColumnType(i) == Types.CHAR || rsmd.getColumnType(i) == Types.VARCHAR || rsmd.getColumnType(i) == Types.LONGVARCHAR) {
								if (rs.getObject(i) == null) {
									hash.put(rsmd.getColumnName(i).toUpperCase(),"");
								}
								else {
									hash.put(rsmd.getColumnName(i).toUpperCase(), rs.getObject(i));
								}

							} else if(rsmd.getColumnType(i) == Types.SMALLINT || rsmd.getColumnType(i) == Types.INTEGER || rsmd.getColumnType(i) == Types.TINYINT) {
								if (rs.getObject(i) == null) {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(Double.NaN));
								}
								else {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(new Integer(rs.getInt(i)).doubleValue()));
								}
							} else if(rsmd.getColumnType(i) == Types.BIGINT) {
								// BIGINT has no null check: getLong returns 0 for SQL null, so it
								// becomes 0.0, not NaN.
								hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(new Long(rs.getLong(i)).doubleValue()));
							} else if(rsmd.getColumnType(i) == Types.REAL || rsmd.getColumnType(i) == Types.DOUBLE || rsmd.getColumnType(i) == Types.FLOAT) {
								if (rs.getObject(i) == null) {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(Double.NaN));
								}
								else {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(rs.getDouble(i)));
								}
							} else if(rsmd.getColumnType(i) == Types.DECIMAL) {
								if (rs.getObject(i) == null) {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(Double.NaN));
								}
								else {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(rs.getBigDecimal(i).doubleValue()));
								}
							} else if(rsmd.getColumnTypeName(i).equals("numeric")) {
								if (rs.getObject(i) == null) {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(Double.NaN));
								}
								else {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Double(rs.getBigDecimal(i).doubleValue()));
								}
							} else if(rsmd.getColumnType(i) == Types.DATE) {
								if (rs.getObject(i) == null) {
									// SQL-null DATE and TIMESTAMP columns get the fixed
									// placeholder date instead of null, and non-null timestamps
									// are cut to their date.
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Date (0, 1, 1));
								}
								else {
									hash.put(rsmd.getColumnName(i).toUpperCase(), rs.getDate(i));
								}
							} else if(rsmd.getColumnType(i) == Types.TIMESTAMP) {
								if (rs.getObject(i) == null) {
									hash.put(rsmd.getColumnName(i).toUpperCase(), new Date (0, 1, 1));
								}
								else {
									hash.put(rsmd.getColumnName(i).toUpperCase(), date(rs.getTimestamp(i)));
								}
							} else {
								hash.put(rsmd.getColumnName(i).toUpperCase(), rs.getObject(i));
							}
						}
					} catch(Exception e) {
						// Any failure while copying columns becomes NoDataException. The outer
						// catch wraps that again, so the message can contain "No Data Found"
						// twice.
						throw new NoDataException("No Data Found for " + sql);
					}
				}
			}
			catch(Exception e) {
				throw e;
			}
			// Closing and nulling here means the finally block closes rs and st only on the
			// failure path.
			rs.close();
			rs = null;
			st.close();
			st = null;
		} catch(Exception e) {
			throw new NoDataException(e.getMessage() + ":No Data Found for " + sql);
		}
		finally {
			if(rs != null ) {
				try {
					rs.close();
					rs = null;
				}
				catch(Exception ee){
				}
			}
			if(st != null ) {
				try {
					st.close();
					st = null;
				}
				catch(Exception ee){
				}
			}
			// The connection is handed back on every path where it was obtained; errors from
			// closing or releasing are swallowed.
			if(conn != null) {
				try {
					SecondaryPooledConnection.releaseConnection(conn);
				}
				catch(Exception ee){
				}
			}
		}
		return hash;
	}

}
