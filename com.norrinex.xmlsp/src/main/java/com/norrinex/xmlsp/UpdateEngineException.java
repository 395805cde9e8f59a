/*
 * A checked exception that UpdateEngine throws when a statement fails, carrying the cause with it.
 */
package com.norrinex.xmlsp;

public class UpdateEngineException extends  NestedCheckedException{
	public UpdateEngineException(String s)
	{
		super(s);
	}
	public UpdateEngineException(String s,Throwable ex)
	{
		super(s,ex);
	}
}
