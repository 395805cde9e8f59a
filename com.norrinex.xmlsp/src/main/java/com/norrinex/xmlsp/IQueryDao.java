package com.norrinex.xmlsp;

import java.io.Writer;

/**
 * Contract of the query DAO classes that WebServiceServlet compiles and calls.
 */
public interface IQueryDao {
	/**
	 * Writes the XML result of the call described by the parameters.
	 */
	void getXml(Writer out, ServletParameters params) throws Exception;
}
