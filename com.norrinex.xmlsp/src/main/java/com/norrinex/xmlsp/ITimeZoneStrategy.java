package com.norrinex.xmlsp;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds the time zone of the user a request comes from.
 */
public interface ITimeZoneStrategy {
	/**
	 * Used only after DateTime.setTimeZoneStrategy has been given this strategy.
	 */
	TimeZone getTimeZone(HttpServletRequest request, HttpServletResponse response);
}
