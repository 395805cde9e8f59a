/*
 * Gives each calling thread its own SimpleDateFormat built from one pattern, so a single shared
 * SafeDateFormat object never hands the same formatter to two threads. The inner ThreadLocal
 * creates the copy lazily on a thread's first call, and every format and parse method goes through
 * getSafeInstance. The time-zone overloads change that copy's zone for a single call and then put
 * the old zone back. The SQL helpers wrap the parsed millisecond value in the matching java.sql
 * type.
 */
package com.norrinex.xmlsp;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SafeDateFormat extends DateFormat {

	private class SafeInstance extends ThreadLocal {
		@Override
		protected Object initialValue() {
			// Runs once per thread, on that thread's first get, and calls the protected factory so
			// a subclass can supply a differently configured formatter.
			return createSafeInstance();
		}
	}

	private String pattern;
	private ThreadLocal safeInstance = new SafeInstance();

	public SafeDateFormat(String aPattern) {
		this.pattern = aPattern;
	}

	protected SimpleDateFormat createSafeInstance() {
		return new SimpleDateFormat(pattern);
	}

	public SimpleDateFormat getSafeInstance() {
		return (SimpleDateFormat) safeInstance.get();
	}

	public String format(Date date, TimeZone tz) {
		SimpleDateFormat f = getSafeInstance();
		TimeZone oldTZ = f.getTimeZone();
		f.setTimeZone(tz);
		String text = f.format(date);
		// The old zone is put back because the same copy serves every later call on this thread.
		f.setTimeZone(oldTZ);
		return text;
	}

	public Date parse(String text, TimeZone tz) throws ParseException{
		SimpleDateFormat f = getSafeInstance();
		TimeZone oldTZ = f.getTimeZone();
		f.setTimeZone(tz);
		try {
			return f.parse(text);
		} finally {
			f.setTimeZone(oldTZ);
		}
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return getSafeInstance().format(date, toAppendTo, fieldPosition);
	}

	@Override
	public Date parse(String text, ParsePosition pos) {
		return getSafeInstance().parse(text, pos);
	}


	public java.sql.Date parseSQLDate(String text) throws ParseException {
		// DateFormat.parse(String) calls the parse(String, ParsePosition) override below and
		// throws ParseException when nothing can be parsed.
		return new java.sql.Date(parse(text).getTime());
	}


	public java.sql.Time parseSQLTime(String text) throws ParseException{
		return new java.sql.Time(parse(text).getTime());
	}

	public java.sql.Timestamp parseSQLTimestamp(String text) throws ParseException {
		return new java.sql.Timestamp(parse(text).getTime());
	}

	static {
		DateTime.class.hashCode();
	}
}
