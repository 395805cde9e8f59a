package com.norrinex.xmlsp;

import java.util.GregorianCalendar;

/**
 * The calendar of a thread; it works in the time zone the thread's date
 * functions use (see DateTime.getTimeZone()).
 */
class LocalCalendar extends GregorianCalendar {

	LocalCalendar() {
		super();
	}

	/**
	 * Sets the calendar to a time, in the thread's current time zone.
	 */
	LocalCalendar at(long millis) {
		// The zone is set on every call because the thread's zone can change between requests.
		setTimeZone(DateTime.getTimeZone());
		setTimeInMillis(millis);
		return this;
	}
}
