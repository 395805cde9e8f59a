/*
 * Holds numeric codes for the log4fx core as public static integer fields.
 */
package com.zaldetia.myflex.log4fx.core;

public final class Log4FxCodes {
	private Log4FxCodes() {
	}
	
	public static int CODE_ERROR_INTERNAL = 1;
}
