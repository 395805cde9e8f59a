package com.norrinex.xmlsp;

/**
 * Thrown when a table is searched by columns it has no index on.
 */
public class NoSuchIndexException extends NestedRuntimeException {
	/**
	 * Takes no cause, so getMessage returns s unchanged.
	 */
	public NoSuchIndexException(String s) {
		super(s);
	}
}
