package com.norrinex.xmlsp;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class BeanFactory {
Logger logger = Logger.getLogger(BeanFactory.class);
private static BeanFactory _instance = new BeanFactory();

private BeanFactory(){
	
}
public static BeanFactory getInstance(){
	return _instance;
}
static HashMap beanCache = new HashMap();
/**
 * Create bean instance of the class to be implemented locally
 *
 * @param	className	Name of a Java class to be implemented locally
 *
 * @return	Java bean. See java.lang.Object
 *
 */
public static synchronized Object createBean(String className) 
throws BeanFactoryException {
	// One instance per class name is created and cached for the life of the class. Later calls
	// return the same object.
	Object obj = beanCache.get(className);
	if(obj == null){
		try{
			Class clazz = Class.forName(className);
			obj = clazz.newInstance();
			beanCache.put(className, obj);
		}catch(Exception e){
			throw new BeanFactoryException("Failed creating " + className, e);
		}
	}
	return obj;
}
/**
 * Create a query bean instance of the class to be implemented locally
 *
 * @param	className	Name of a Java class to be implemented locally
 * @param	contextPath	Context path used by the compiling class loader
 *
 * @return	Java bean. See java.lang.Object
 *
 */
public static Object createQueryDao(String className, String contextPath) 
throws BeanFactoryException {
	Object obj = null;
	try{
		// A new loader on every call, so each call may pick up a freshly compiled class. The
		// instance is never cached.
		ClassLoader cl = BeanFactory.class.getClassLoader();
		CompilingClassLoader ccl = new CompilingClassLoader(cl, contextPath);
		Class clazz = Class.forName(className, true, ccl);
		obj = clazz.newInstance();
	}catch(Exception e){
		throw new BeanFactoryException("Failed creating " + className, e);
	}
	return obj;
}
public static Object createQueryDao(String className) 
throws BeanFactoryException {
	// With a null context path the loader takes its source path from xmlsp.properties.
	return createQueryDao(className, null);
}
}
