/*
 * Gives the generated XSP pages instance methods for XML escaping and for formatting and parsing
 * dates, times, timestamps and doubles. Each method only passes its argument to the static
 * function of QueryDaoBase or Text and returns that result.
 */
package com.norrinex.xmlsp;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Base class of the generated XSP pages, with the conversions their code
 * and XspProxy use.
 */
public abstract class JspBase extends AbstractJspBase {

	/**
	 * The escaping is QueryDaoBase's percent-style one (for example < becomes %3c), not XML
	 * entities.
	 */
	public String encodeXML(String s) {
		return QueryDaoBase.encodeXML(s);
	}

	public String formatDate(Date dt) {
		return Text.formatDate(dt);
	}

	public String formatTime(Time dt) {
		return Text.formatTime(dt);
	}

	public String formatTimestamp(Timestamp dt) {
		return Text.formatTimestamp(dt);
	}

	public double parseDouble(String psDouble) {
		return Text.parseDouble(psDouble);
	}

	public Date parseDate(String psDate) {
		return Text.parseDate(psDate);
	}

	public Time parseTime(String psTime) {
		return Text.parseTime(psTime);
	}

	public Timestamp parseTimestamp(String psTimestamp) {
		return Text.parseTimestamp(psTimestamp);
	}
}
