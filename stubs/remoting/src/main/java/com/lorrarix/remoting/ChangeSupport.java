/* Stand-in for the Clear toolkit's remoting base (renamed com.lorrarix.remoting): base of DTOs that keep their values by property name and note which were set. Written for MyFlex from its callers; not the original code. */
package com.lorrarix.remoting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class ChangeSupport implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final Set<String> changedPropertyNames = new LinkedHashSet<String>();

	/** Property values by name. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Names of the properties set so far. */
	public Set<String> getChangedPropertyNames() {
		return changedPropertyNames;
	}

	protected Object get(String name) {
		return properties.get(name);
	}

	protected void set(String name, Object value) {
		properties.put(name, value);
		changedPropertyNames.add(name);
	}
}
