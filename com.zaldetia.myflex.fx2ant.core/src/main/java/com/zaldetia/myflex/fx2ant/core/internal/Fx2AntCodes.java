/*
 * Integer error codes that Flex2AntJob attaches to MyFlexException, one per kind of failure it
 * catches.
 */
package com.zaldetia.myflex.fx2ant.core.internal;

public final class Fx2AntCodes {
	
	private Fx2AntCodes(){}
	
	public static final int CODE_ERROR_TEMPLATES_FOLDER = 0x000033;
	public static final int CODE_ERROR_SAX = 0x000034;
	public static final int CODE_ERROR_PARSER_CONFIG = 0x000035;
	public static final int CODE_ERROR_BUILDERS_IO = 0x000036;
	public static final int CODE_ERROR_CORE = 0x000037;
	
	
}
