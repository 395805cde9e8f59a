/* Stand-in for Carbon Five ASTranslator: converts Java beans to ActionScript-friendly values for AMF. Written for MyFlex from its callers; not the original code. */
package com.carbonfive.flash;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.pridadex.ASObject;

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

	private static PropertyDescriptor[] properties(Class<?> beanClass) {
		try {
			return Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException("Cannot introspect " + beanClass.getName() + ": " + e, e);
		}
	}
}
