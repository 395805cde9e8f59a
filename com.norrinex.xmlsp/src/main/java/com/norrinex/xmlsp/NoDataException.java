/*
 * Checked exception for a query that yields no data row; executeSQL throws it.
 */
package com.norrinex.xmlsp;

public class NoDataException extends NestedCheckedException {
	public NoDataException(String s) {
		super(s);
	}
}
