/*
 * Gives each thread its own LocalCalendar, created on first get.
 */
package com.norrinex.xmlsp;

class ThreadLocalCalendar extends ThreadLocal {
	@Override
	protected Object initialValue() {
		return new LocalCalendar();
	}
}
