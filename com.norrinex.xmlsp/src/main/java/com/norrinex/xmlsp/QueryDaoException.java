package com.norrinex.xmlsp;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Checked exception for query failures. The cause passed in is kept as the nested exception.
 */
public class QueryDaoException extends NestedCheckedException {
	public QueryDaoException(String s, Throwable ex) {
		super(s, ex);
	}

	/**
	 * @return the stack trace, nested exceptions included, as text
	 */
	public String getStackTraceString() {
		StringWriter sw = new StringWriter();
		printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
