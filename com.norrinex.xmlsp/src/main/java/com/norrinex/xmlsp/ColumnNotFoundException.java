/*
 * Exception with a message and an optional cause, built on NestedCheckedException.
 */
package com.norrinex.xmlsp;

public class ColumnNotFoundException extends NestedCheckedException {
	public ColumnNotFoundException(String s){
		super(s);
	}
	public ColumnNotFoundException(String s, Throwable ex){
		super(s,ex);
	}
}
