/*
 * Keeps at most one Form per data class, each built on the single preference store held here, and
 * merges their validation into one stream for outside listeners. A form created in addForm (and so
 * also one that getForm creates on a miss) is wired to the internal listener. When any such form
 * reports, that listener forwards the most severe last event among all forms. validate asks each
 * form in turn and stops at the first failure.
 */
package com.zaldetia.myflex.common.ui.blocks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public final class FormsCollection {
	private final Map<Class<?>, Form<?>> forms = new HashMap<Class<?>, Form<?>>(4);
	private final IPreferenceStore preferenceStore;
	private final transient Set<Form.ValidationListener> validationListeners = new HashSet<Form.ValidationListener>();
	/**
	 * Starts from the incoming event and replaces it only when another form's last event has a
	 * strictly greater message type, so ties keep the incoming event. For example, an incoming
	 * type 1 with another form last at type 2 forwards the type 2 event. Listeners are copied
	 * under the lock and called outside it, so a callback may add or remove listeners without
	 * disturbing the loop.
	 */
	private Form.ValidationListener validationListener = new Form.ValidationListener() {
		@Override
		public void validationPerformed(final Form.ValidationEvent event) {
			Form.ValidationEvent result = event;
			for (final Iterator<Form<?>> iterator = forms.values().iterator(); iterator.hasNext();) {
				final Form.ValidationEvent lastValidationEvent = iterator.next().getLastValidationEvent();
				if (lastValidationEvent != null && lastValidationEvent.getMessageType() > result.getMessageType()) {
					result = lastValidationEvent;
				}
			}
			Form.ValidationListener[] listeners;
			synchronized (validationListeners) {
				listeners = validationListeners.toArray(new Form.ValidationListener[validationListeners.size()]);
			}
			for (int i = 0; i < listeners.length; i++)
				listeners[i].validationPerformed(result);
		}
	};

	/**
	 * Creates a new PreferenceStore shared by every Form of this collection.
	 */
	public FormsCollection() {
		preferenceStore = new PreferenceStore();
	}

	public FormsCollection(final IPreferenceStore preferenceStore) {
		this.preferenceStore = preferenceStore;
	}

	/**
	 * A second call with the same class returns the first form, so the internal listener is never
	 * registered twice on one form.
	 */
	public <T> Form<T> addForm(final Class<T> dataType) {
		final Form<T> existingForm = (Form<T>) forms.get(dataType);
		if (existingForm != null) {
			return existingForm;
		}
		final Form<T> form = new Form<T>(dataType, preferenceStore);
		form.addValidationListener(validationListener);
		forms.put(dataType, form);
		return form;
	}

	/**
	 * Never returns null; a miss creates and registers the form exactly as addForm does.
	 */
	public <T> Form<T> getForm(final Class<T> dataType) {
		final Form<T> form = (Form<T>) forms.get(dataType);
		return form != null ? form : addForm(dataType);
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}

	public void addValidationListener(final Form.ValidationListener listener) {
		synchronized (validationListeners) {
			validationListeners.add(listener);
		}
	}

	public void removeValidationListener(final Form.ValidationListener listener) {
		synchronized (validationListeners) {
			validationListeners.remove(listener);
		}
	}

	public String toString() {
		final StringBuffer result = new StringBuffer();
		result.append("FormsCollection:");
		for (final Iterator<Form<?>> iterator = forms.values().iterator(); iterator.hasNext();) {
			result.append("\n\n").append(iterator.next());
		}
		return result.toString();
	}

	/**
	 * Stops at the first form whose validate returns false, so later forms are not validated in
	 * that call. An empty collection returns true.
	 */
	public boolean validate() {
		for (final Iterator<Form<?>> iterator = forms.values().iterator(); iterator.hasNext();) {
			if (!iterator.next().validate()) {
				return false;
			}
		}
		return true;
	}
}
