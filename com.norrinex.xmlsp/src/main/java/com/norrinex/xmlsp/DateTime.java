package com.norrinex.xmlsp;

import com.norrinex.xmlsp.security.ServiceManager;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time functions in the time zone of the current thread: the zone of the
 * user whose request the thread serves (set through the ITimeZoneStrategy), else
 * the default one.
 */
public class DateTime {

	static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * One calendar per thread, reset to the thread's zone on each use, so calendars are never
	 * shared between threads.
	 */
	private static ThreadLocal _calendar = new ThreadLocalCalendar();
	private static ITimeZoneStrategy _strategy = null;
	private static TimeZoneServiceListener _listener = new TimeZoneServiceListener();

	/**
	 * Time zones of the date functions: the one of the current thread and the default.
	 * The default comes from the "timezone.default" key of xmlsp.properties, if set.
	 */
	public static class CPTZ {
		private static ThreadLocal threadTimeZone = new ThreadLocal();
		/**
		 * Read once, when CPTZ is first used. A missing or unknown id leaves no default.
		 */
		private static TimeZone defaultTimeZone = parseTimeZone(XmlspProperties.getInstance().getProperty("timezone.default"));

		public static void setThreadTimeZone(TimeZone tz) {
			// The zone stays with the thread until it is set again, so a pooled thread keeps its
			// previous request's zone unless that zone is replaced.
			threadTimeZone.set(tz);
		}

		public static TimeZone getThreadTimeZone() {
			return (TimeZone) threadTimeZone.get();
		}

		/**
		 * @return the configured default time zone, or null
		 */
		public static TimeZone getDefaultTimeZone() {
			return defaultTimeZone;
		}
	}

	/**
	 * @return the thread's time zone, else the configured default, else the JVM's
	 */
	public static TimeZone getTimeZone() {
		TimeZone tz = CPTZ.getThreadTimeZone();
		if (tz == null)
			tz = CPTZ.getDefaultTimeZone();
		if (tz == null)
			tz = TimeZone.getDefault();
		return tz;
	}

	public static void setThreadTimeZone(TimeZone tz) {
		CPTZ.setThreadTimeZone(tz);
	}

	/**
	 * @return the time zone of the id, or null if the id is unknown
	 */
	public static TimeZone parseTimeZone(String id) {
		if (id == null || id.length() == 0)
			return null;
		try {
			// SHORT_IDS also accepts three-letter ids such as "EST" or "PST".
			return TimeZone.getTimeZone(ZoneId.of(id, ZoneId.SHORT_IDS));
		} catch (DateTimeException e) {
			return null;
		}
	}

	public static ITimeZoneStrategy getTimeZoneStrategy() {
		return _strategy;
	}

	/**
	 * Sets how the time zone of a user is found; from then on every request
	 * that passes the AuthorizationFilter runs in its user's time zone.
	 */
	public static synchronized void setTimeZoneStrategy(ITimeZoneStrategy strategy) {
		_strategy = strategy;
		if (strategy != null)
			ServiceManager.addListener(_listener);
	}

	private static Calendar calendar(Date d) {
		// This is the thread's single calendar, and the next call on the same thread overwrites
		// it. Read its fields before calling again.
		return ((LocalCalendar) _calendar.get()).at(d.getTime());
	}

	public static int dayOfMonth(Date d) {
		return calendar(d).get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return 1 for Sunday to 7 for Saturday
	 */
	public static int dayOfWeek(Date d) {
		return calendar(d).get(Calendar.DAY_OF_WEEK);
	}

	public static int year(Date d) {
		return calendar(d).get(Calendar.YEAR);
	}

	public static int hours(Date t) {
		return calendar(t).get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * @return the date without its time of day
	 */
	public static java.sql.Date truncate(Date d) {
		Calendar c = calendar(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new java.sql.Date(c.getTimeInMillis());
	}

	// number of the day since 1970-01-01 in the current time zone
	private static long dayNumber(Date d) {
		Calendar c = calendar(d);
		// The zone and daylight offsets are added to get local time before dividing. floorDiv
		// keeps times before 1970 on the right day: -1 ms is day -1, not day 0.
		long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return Math.floorDiv(local, DAY_MILLIS);
	}

	/**
	 * @return the number of days from start to end, negative if end is before start
	 */
	public static long daysAfter(Date start, Date end) {
		return dayNumber(end) - dayNumber(start);
	}

	public static java.sql.Date relativeDate(Date d, int days) {
		Calendar c = calendar(d);
		// Adds calendar days, so the time of day stays the same across a daylight saving change.
		c.add(Calendar.DAY_OF_MONTH, days);
		return new java.sql.Date(c.getTimeInMillis());
	}

	/**
	 * @return the date at the time of day of t
	 */
	public static Timestamp timestamp(Date d, Time t) {
		// The time fields are read before the next calendar() call reuses the same calendar.
		Calendar c = calendar(t);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		c = calendar(truncate(d));
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * @param year the year, 1900 + year below 100
	 * @param month 1 to 12
	 */
	public static java.sql.Date date(int year, int month, int day) {
		// clear() drops every field, so the result is midnight in the current zone. Calendar
		// months start at 0, hence month - 1. For example, date(99, 12, 31) is 31 December 1999.
		Calendar c = calendar(new Date(0));
		c.clear();
		c.set(year < 100 ? 1900 + year : year, month - 1, day);
		return new java.sql.Date(c.getTimeInMillis());
	}

	public static long getTimeMillis(java.sql.Date d, Time t) {
		return timestamp(d, t).getTime();
	}

	public static long getTimeMillis(java.sql.Date d) {
		return truncate(d).getTime();
	}
}
