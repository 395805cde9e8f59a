package com.norrinex.xmlsp;

/**
 * Unchecked exception that carries the exception it was raised for;
 * the message names the nested exception too.
 */
public abstract class NestedRuntimeException extends RuntimeException {

	public NestedRuntimeException(String s) {
		super(s);
	}

	public NestedRuntimeException(String s, Throwable ex) {
		super(s, ex);
	}

	/**
	 * With a cause, its toString is appended after the message; without one the message is
	 * returned unchanged.
	 */
	public String getMessage() {
		if (getCause() == null) {
			return super.getMessage();
		}
		return super.getMessage() + "; nested exception is " + getCause();
	}
}
