/*
 * Thrown by BeanFactory, wrapping the cause, when a class cannot be created.
 */
package com.norrinex.xmlsp;

public class BeanFactoryException extends NestedCheckedException {

	public BeanFactoryException(String s){
		super(s);
	}
	public BeanFactoryException(String s, Throwable ex){
		super(s,ex);
	}
}
