/*
 * Wraps a key set as an Enumeration, the type ResourceBundle.getKeys returns. The iterator is made
 * once in the constructor, so it can be walked only once.
 */
package com.norrinex.xmlsp.i18n;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

/**
 * Enumerates the keys of a resource bundle.
 */
public class ResourceBundleEnumeration implements Enumeration {

	private Iterator m_keys;

	public ResourceBundleEnumeration(Set keys) {
		m_keys = keys.iterator();
	}

	public boolean hasMoreElements() {
		return m_keys.hasNext();
	}

	public Object nextElement() {
		return m_keys.next();
	}
}
