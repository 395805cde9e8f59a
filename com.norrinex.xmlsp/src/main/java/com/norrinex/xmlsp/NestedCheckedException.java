package com.norrinex.xmlsp;

/**
 * Checked exception that carries the exception it was raised for;
 * the message names the nested exception too.
 */
public abstract class NestedCheckedException extends Exception {

	public NestedCheckedException(String s) {
		super(s);
	}

	public NestedCheckedException(String s, Throwable ex) {
		super(s, ex);
	}

	/**
	 * With a cause, its toString is appended after the message; without one the message is
	 * returned as given.
	 */
	public String getMessage() {
		if (getCause() == null) {
			return super.getMessage();
		}
		return super.getMessage() + "; nested exception is " + getCause();
	}
}
