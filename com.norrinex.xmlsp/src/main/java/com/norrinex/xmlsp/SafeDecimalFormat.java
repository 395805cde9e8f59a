/*
 * Keeps one DecimalFormat pattern and gives each thread its own DecimalFormat, created lazily by
 * the inner ThreadLocal on that thread's first call. Every format and parse call runs on the
 * calling thread's copy. The class does not extend a java.text format type, so callers get only
 * these delegating methods.
 */
package com.norrinex.xmlsp;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;

public class SafeDecimalFormat {

	private class SafeInstance extends ThreadLocal {
		@Override
		protected Object initialValue() {
			return createSafeInstance();
		}
	}

	private String pattern;
	private ThreadLocal safeInstance = new SafeInstance();

	public SafeDecimalFormat(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Called once per thread; a subclass may override it to configure the instance.
	 */
	protected DecimalFormat createSafeInstance() {
		return new DecimalFormat(pattern);
	}

	public DecimalFormat getSafeInstance() {
		return (DecimalFormat) safeInstance.get();
	}

	public String format(double number) {
		return getSafeInstance().format(number);
	}

	public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
		return getSafeInstance().format(number, result, fieldPosition);
	}

	public Number parse(String text) throws ParseException {
		return getSafeInstance().parse(text);
	}

	public Number parse(String text, ParsePosition parsePosition) {
		return getSafeInstance().parse(text, parsePosition);
	}
}
