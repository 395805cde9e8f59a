/*
 * Checked exception whose message always states that the application server is not running.
 */
package com.zaldetia.myflex.misc.http;

public class ServerNotStartedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerNotStartedException() {
		super("Application Server is not running.");
	}

}
