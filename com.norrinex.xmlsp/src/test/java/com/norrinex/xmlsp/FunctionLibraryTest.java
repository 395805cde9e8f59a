/*
 * Checks that the expression functions give the same results whether called on a ServletBase
 * instance or statically on QueryDaoBase. It covers trigonometry, truncation, number formatting,
 * trimming and escaping, and 1-based string positions. It also covers date parts and day
 * arithmetic, date parsing and formatting, and dates computed in DateTime's per-thread time zone.
 */
package com.norrinex.xmlsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The expression functions generated DAOs (QueryDaoBase), servlets (ServletBase) and pages call.
 */
public class FunctionLibraryTest {

	ServletBase servlet = new ServletBase();
	Date date = Date.valueOf("2024-02-27");
	Timestamp stamp = Timestamp.valueOf("2024-02-27 10:30:05");

	@Test
	public void numbersAndStrings() throws Exception {
		assertEquals(Math.cos(0.5), servlet.cos(0.5), 0);
		assertEquals(Math.sin(0.5), servlet.sin(0.5), 0);
		assertEquals(Math.tan(0.5), servlet.tan(0.5), 0);
		// truncate cuts toward zero at the given number of decimals: 3.14159 at 2 gives 3.14, and
		// -3.7 at 0 gives -3.0, not -4.
		assertEquals(3.14, servlet.truncate(3.14159, 2), 1e-9);
		assertEquals(-3.0, servlet.truncate(-3.7, 0), 0);
		// pi(n) returns n times π.
		assertEquals(Math.PI, servlet.pi(1), 0);
		assertEquals(2 * Math.PI, QueryDaoBase.pi(2), 0);
		// Without a pattern the number gets a thousands separator and two decimals. The part of
		// the pattern after the semicolon formats negatives, here in parentheses.
		assertEquals("1,234.50", servlet.string(1234.5));
		assertEquals("(12.00)", servlet.string(-12, "#,##0.00;(#,##0.00)"));

		assertEquals(65, servlet.asc("AB"), 0);
		assertEquals("   ", servlet.space(3));
		assertEquals("x  ", servlet.lefttrim("  x  "));
		assertEquals("  x", servlet.righttrim("  x  "));
		assertEquals("", servlet.righttrim(null));
		// Escaping uses lowercase percent codes: < becomes %3c, & becomes %26, " becomes %22 and '
		// becomes %27, while > is left as it is.
		assertEquals("a %3cb> %26 %22c%22", QueryDaoBase.encodeXML("a <b> & \"c\""));
		assertEquals("%3c%27", servlet.encodeXML("<'"));
	}

	@Test
	public void positionsCountFromOneAndLengthsStopAtTheEnd() throws Exception {
		// pos counts from 1 and returns 0 when the text is not found. The third argument is a
		// 1-based start, so searching from 4 finds the next c at 6.
		assertEquals(3, servlet.pos("abcabc", "c"));
		assertEquals(6, servlet.pos("abcabc", "c", 4));
		assertEquals(0, servlet.pos("abc", "x"));
		assertEquals("cabc", servlet.mid("abcabc", servlet.pos("abcabc", "c")));
		assertEquals(3, QueryDaoBase.pos("abcabc", "c"));
		assertEquals(6, QueryDaoBase.pos("abcabc", "c", 4));
		assertEquals(0, QueryDaoBase.pos("abc", "x"));

		// mid(s, start, length) stops at the end of the string: taking 5 characters of "abc" from
		// position 2 gives "bc".
		assertEquals("bc", servlet.mid("abc", 2, 5));
		assertEquals("bc", QueryDaoBase.mid("abc", 2, 5));
		assertEquals("abc", QueryDaoBase.left("abc", 5));
		assertEquals("abc", QueryDaoBase.right("abc", 5));
	}

	/**
	 * The timeout fails the test if the replacement text, which contains the searched character,
	 * is searched again and the call never returns.
	 */
	@Test(timeout = 10000)
	public void aCharacterIsReplacedByTextThatHoldsIt() throws Exception {
		assertEquals("it''s ''", servlet.replaceCharWithString(new StringBuffer("it's '"), '\'', "''").toString());
		assertEquals("it''s ''", new QueryDaoBase() {}.replaceCharWithString(new StringBuffer("it's '"), '\'', "''").toString());
	}

	@Test
	public void datesAndTimes() throws Exception {
		assertEquals(2024, servlet.year(date), 0);
		assertEquals(2024, QueryDaoBase.year(date), 0);
		assertEquals("Tuesday", QueryDaoBase.dayname(date));
		assertEquals(27, QueryDaoBase.day(date), 0);
		// 2024 is a leap year, so from 27 February to 2 March is 4 days: the 28th, the 29th, the
		// 1st and the 2nd.
		assertEquals(4, QueryDaoBase.daysafter(date, Date.valueOf("2024-03-02")));
		assertEquals(4, servlet.daysafter(date, Date.valueOf("2024-03-02")), 0);
		assertEquals(Date.valueOf("2024-03-02"), QueryDaoBase.relativedate(date, 4));
		// Four days of 86 400 000 ms each makes 345 600 000 ms.
		assertEquals(4L * 24 * 3600 * 1000, servlet.relativedate(date, 4).getTime() - servlet.relativedate(date, 0).getTime());
		assertEquals(date, QueryDaoBase.date(stamp));
		assertEquals(Timestamp.valueOf("2024-02-27 00:00:00"), servlet.datetime(date));
		assertEquals(stamp, QueryDaoBase.datetime(date, Time.valueOf("10:30:05")));
		assertEquals(10, QueryDaoBase.hour(Time.valueOf("10:30:05")), 0);

		assertEquals(Timestamp.valueOf("2024-02-27 00:00:00"), servlet.parseTimestamp("2024-02-27"));
		assertEquals(Timestamp.valueOf("2024-02-27 00:00:00"), QueryDaoBase.parseTimestamp("2024-02-27"));
		// An empty string is not a date: parseDate gives null and isdate gives false.
		assertNull(servlet.parseDate(""));
		assertFalse(servlet.isdate(""));
		assertNull(QueryDaoBase.parseDate(""));
		assertFalse(QueryDaoBase.isdate(""));

		// string() of a date writes month/day/year, then a T, then the time, while formatTimestamp
		// uses ISO order.
		assertEquals("02/27/2024T10:30:05", QueryDaoBase.string((java.util.Date) stamp));
		assertEquals("02/27/2024T10:30:05", servlet.string((java.util.Date) stamp));
		assertEquals("2024-02-27T10:30:05", QueryDaoBase.formatTimestamp(stamp));
	}

	@Test
	public void dateFunctionsWorkInTheThreadsTimeZone() throws Exception {
		Time midnightUtc = new Time(0);
		try {
			// Tokyo is UTC+9, so epoch time 0 is 09:00 there. Local midnight of 1970-01-01 is
			// therefore -9 hours in millis, and date(70, 1, 1) reads the two-digit year as 1900 +
			// 70.
			DateTime.setThreadTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			assertEquals(9, QueryDaoBase.hour(midnightUtc), 0);
			assertEquals(-9 * 3600 * 1000L, DateTime.date(70, 1, 1).getTime());
			DateTime.setThreadTimeZone(TimeZone.getTimeZone("America/New_York"));
			// New York in January 1970 is UTC-5, so 00:00 UTC falls at 19:00 on 31 December 1969,
			// a Wednesday.
			assertEquals(19, QueryDaoBase.hour(midnightUtc), 0);
			assertEquals("Wednesday", QueryDaoBase.dayname(new Date(0)));
		} finally {
			// Clearing the thread's zone puts later code on this thread back on the configured or
			// JVM default zone.
			DateTime.setThreadTimeZone(null);
		}
		// An unknown zone id gives null rather than an exception.
		assertEquals(null, DateTime.parseTimeZone("Nowhere/Town"));
	}
}
