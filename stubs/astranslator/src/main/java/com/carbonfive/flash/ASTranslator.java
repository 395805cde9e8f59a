/* Stand-in for Carbon Five ASTranslator: converts Java beans to ActionScript-friendly values for AMF and back. Written for MyFlex from its callers; not the original code. */
package com.carbonfive.flash;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.openamf.ASObject;

public class ASTranslator {

	/**
	 * Arrays and collections become ArrayLists, maps anonymous ASObjects and beans
	 * ASObjects typed with their class name; simple values stay as they are.
	 */
	public Object toActionScript(Object serverObject) {
		return toActionScript(serverObject, new IdentityHashMap<Object, Object>());
	}

	private Object toActionScript(Object value, Map<Object, Object> translated) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Date || value instanceof ASObject)
			return value;
		Object done = translated.get(value);
		if (done != null)
			return done;
		if (value.getClass().isArray() || value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			translated.put(value, list);
			if (value instanceof Collection) {
				for (Object item : (Collection<?>) value)
					list.add(toActionScript(item, translated));
			} else {
				for (int i = 0; i < Array.getLength(value); i++)
					list.add(toActionScript(Array.get(value, i), translated));
			}
			return list;
		}
		ASObject object = new ASObject(value instanceof Map ? null : value.getClass().getName());
		translated.put(value, object);
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				object.put(String.valueOf(entry.getKey()), toActionScript(entry.getValue(), translated));
			return object;
		}
		for (PropertyDescriptor property : properties(value.getClass())) {
			Method read = property.getReadMethod();
			if (read == null || property.getName().equals("class"))
				continue;
			try {
				object.put(property.getName(), toActionScript(read.invoke(value), translated));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot read " + property.getName() + " of " + value.getClass().getName() + ": " + e, e);
			}
		}
		return object;
	}

	/**
	 * Converts a value read from AMF to desiredClass, e.g. for a method argument.
	 * With desiredClass Object or null, an ASObject typed with a loadable class becomes that bean.
	 */
	public Object fromActionScript(Object actionScriptObject, Class<?> desiredClass) {
		return fromActionScript(actionScriptObject, desiredClass, new IdentityHashMap<Object, Object>());
	}

	private Object fromActionScript(Object value, Class<?> desired, Map<Object, Object> converted) {
		// a one-element primitive array gives the primitive's default value and its wrapper class
		if (value == null)
			return desired != null && desired.isPrimitive() ? Array.get(Array.newInstance(desired, 1), 0) : null;
		if (desired == null || desired == Object.class) {
			Class<?> beanClass = value instanceof ASObject ? loadClass(((ASObject) value).getType()) : null;
			return beanClass == null ? value : toBean((ASObject) value, beanClass, converted);
		}
		Class<?> type = desired.isPrimitive() ? Array.get(Array.newInstance(desired, 1), 0).getClass() : desired;
		boolean sequence = value instanceof Collection || value.getClass().isArray();
		if (sequence && type.isArray()) {
			Object[] items = toArray(value);
			Object array = Array.newInstance(type.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++)
				Array.set(array, i, fromActionScript(items[i], type.getComponentType(), converted));
			return array;
		}
		// collections and maps are copied so that typed ASObjects inside them become beans again
		if (sequence && Collection.class.isAssignableFrom(type)
				&& (type.isAssignableFrom(ArrayList.class) || type.isAssignableFrom(HashSet.class))) {
			Collection<Object> collection = type.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>() : new HashSet<Object>();
			for (Object item : toArray(value))
				collection.add(fromActionScript(item, Object.class, converted));
			return collection;
		}
		if (value instanceof Map && Map.class.isAssignableFrom(type) && type.isAssignableFrom(HashMap.class)) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				map.put(entry.getKey(), fromActionScript(entry.getValue(), Object.class, converted));
			return map;
		}
		if (type.isInstance(value))
			return value;
		try {
			if (value instanceof Number && Number.class.isAssignableFrom(type))
				return toNumber((Number) value, type);
			if (value instanceof String) {
				String s = ((String) value).trim();
				if (Number.class.isAssignableFrom(type))
					return toNumber(new BigDecimal(s), type);
				if (type == Boolean.class)
					return Boolean.valueOf(s);
				if (type == Character.class && ((String) value).length() == 1)
					return Character.valueOf(((String) value).charAt(0));
			}
		} catch (NumberFormatException e) {
			throw cannotConvert(value, desired);
		}
		if (value instanceof Map && !type.isInterface() && !type.isArray() && !Map.class.isAssignableFrom(type))
			return toBean((Map<?, ?>) value, type, converted);
		throw cannotConvert(value, desired);
	}

	private Object toBean(Map<?, ?> map, Class<?> beanClass, Map<Object, Object> converted) {
		Object bean = converted.get(map);
		if (bean != null)
			return bean;
		try {
			bean = beanClass.getConstructor().newInstance();
			converted.put(map, bean);
			for (PropertyDescriptor property : properties(beanClass)) {
				Method write = property.getWriteMethod();
				if (write != null && map.containsKey(property.getName()))
					write.invoke(bean, fromActionScript(map.get(property.getName()), property.getPropertyType(), converted));
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot convert " + map.getClass().getName() + " to " + beanClass.getName() + ": " + e, e);
		}
	}

	/** Number to a boxed numeric class, BigDecimal or BigInteger. */
	private static Object toNumber(Number number, Class<?> type) {
		if (type == Integer.class)
			return Integer.valueOf(number.intValue());
		if (type == Long.class)
			return Long.valueOf(number.longValue());
		if (type == Double.class)
			return Double.valueOf(number.doubleValue());
		if (type == Float.class)
			return Float.valueOf(number.floatValue());
		if (type == Short.class)
			return Short.valueOf(number.shortValue());
		if (type == Byte.class)
			return Byte.valueOf(number.byteValue());
		if (type == BigDecimal.class)
			return number instanceof BigDecimal ? number : new BigDecimal(number.toString());
		if (type == BigInteger.class)
			return number instanceof BigDecimal ? ((BigDecimal) number).toBigInteger() : new BigDecimal(number.toString()).toBigInteger();
		if (type.isInstance(number))
			return number;
		throw cannotConvert(number, type);
	}

	private static Object[] toArray(Object sequence) {
		if (sequence instanceof Collection)
			return ((Collection<?>) sequence).toArray();
		Object[] items = new Object[Array.getLength(sequence)];
		for (int i = 0; i < items.length; i++)
			items[i] = Array.get(sequence, i);
		return items;
	}

	private Class<?> loadClass(String name) {
		if (name == null)
			return null;
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		for (ClassLoader loader : new ClassLoader[] { context, ASTranslator.class.getClassLoader() }) {
			try {
				if (loader != null)
					return Class.forName(name, false, loader);
			} catch (ClassNotFoundException | LinkageError e) {
				// try the next loader
			}
		}
		return null;
	}

	private static PropertyDescriptor[] properties(Class<?> beanClass) {
		try {
			return Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException("Cannot introspect " + beanClass.getName() + ": " + e, e);
		}
	}

	private static IllegalArgumentException cannotConvert(Object value, Class<?> desired) {
		return new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + (desired == null ? null : desired.getName()));
	}
}
