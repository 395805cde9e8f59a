/*
 * Binds a bean-style interface to a JFace preference store: a dynamic proxy implements the
 * interface, and its handler routes each getter and setter to a per-type value mapping that
 * converts between the property type and store values. Defaults come from Default annotations on
 * the getters and are registered when the handler is built. Every store change is re-fired as a
 * bean property change and then reruns validation, which folds all validator outcomes into one
 * ValidationEvent kept as the last result and sent to validation listeners. The handler must
 * receive its proxy through setSelf before getters of the data or change-listener registration are
 * used; createDataImpl does this.
 */
package com.zaldetia.myflex.common.ui.blocks;

import com.zaldetia.myflex.util.Assert;
import com.zaldetia.myflex.util.Commons;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public final class Form<T_DataType> {
	/**
	 * Invocation handler behind the data proxy; holds no values itself, so every read and write
	 * goes straight to the store under the bean property's name.
	 */
	private final class DataImplementation implements InvocationHandler {
		private final BeanInfo beanInfo;
		private final IPreferenceStore store;

		public DataImplementation(IPreferenceStore store, BeanInfo beanInfo) {
			this.beanInfo = beanInfo;
			this.store = store;

			// Only reset to their defaults the values the store does not hold, when it holds no unsaved changes
			boolean wasClean = !this.store.needsSaving();

			for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
				// Only properties whose getter carries a Default annotation get a store default;
				// the literal is parsed by the property type's mapping, so @Default("8080") on an
				// int getter registers 8080 through Integer.valueOf.
				Default defaultAnnotation = propertyDescriptor.getReadMethod().getAnnotation(Default.class);

				if (defaultAnnotation != null) {
					getMapping(propertyDescriptor.getPropertyType()).saveDefault(store, propertyDescriptor.getName(),
							defaultAnnotation.value());
					if (wasClean && this.store.isDefault(propertyDescriptor.getName())) {
						this.store.setToDefault(propertyDescriptor.getName());
					}
				}
			}

			// Registered after the default loop, and runs for every store change, including ones
			// made directly on the store rather than through the proxy.
			this.store.addPropertyChangeListener(new IPropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					// The support is created in setSelf, so the proxy is the source of every event
					// listeners receive.
					getPropertyChangeSupport().firePropertyChange(event.getProperty(), event.getOldValue(),
							event.getNewValue());

					// Calls the enclosing form's validate, which checks that form's own data
					// object.
					validate();
				}
			});
		}

		/**
		 * Linear scan over the descriptors; an unknown name throws IllegalArgumentException rather
		 * than returning null.
		 */
		private PropertyDescriptor getPropertyDescriptorByName(String name) {
			PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
			for (int index = 0; index < propertyDescriptors.length; index++) {
				if (propertyDescriptors[index].getName().equals(name)) return propertyDescriptors[index];
			}
			throw new IllegalArgumentException("No property: " + name);
		}

		public Object getProperty(String name) {
			return performGetter(getPropertyDescriptorByName(name));
		}

		private PropertyChangeSupport propertyChangeSupport;

		public PropertyChangeSupport getPropertyChangeSupport() {
			return propertyChangeSupport;
		}

		private T_DataType self;

		public T_DataType getSelf() {
			Assert.assertNotNull(self);
			return self;
		}

		public IPreferenceStore getStore() {
			return store;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// equals is answered by identity so two proxies are equal only if they are the same
			// instance; hashCode and toString run on this handler instead.
			if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0]
					: method.invoke(this, args);

			// A method matching neither a read nor a write method of any property falls through
			// and returns null.
			for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
				if (method.equals(propertyDescriptor.getReadMethod())) return performGetter(propertyDescriptor);

				if (method.equals(propertyDescriptor.getWriteMethod())) return performSetter(propertyDescriptor,
						args[0]);
			}

			return null;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Object performGetter(PropertyDescriptor property) {
			Class<?> propertyType = property.getPropertyType();
			String propertyName = property.getName();

			@SuppressWarnings("rawtypes") ValueMapping mapping = getMapping(propertyType);
			Object result = mapping.load(store, propertyName);
			// A property of primitive char type whose stored string is empty maps to null, and
			// returning null for a primitive return type would throw when unboxed, so the zero
			// character is returned instead.
			return result == null && propertyType == char.class ? Character.valueOf((char) 0) : result;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Object performSetter(PropertyDescriptor property, Object value) {
			Class<?> propertyType = property.getPropertyType();
			String propertyName = property.getName();

			@SuppressWarnings("rawtypes") ValueMapping mapping = getMapping(propertyType);
			mapping.save(store, propertyName, value);

			return null;
		}

		public void setProperty(String name, Object value) {
			performSetter(getPropertyDescriptorByName(name), value);
		}

		/**
		 * May be called only once with a non-null proxy; until then getSelf fails its assertion
		 * and the change support is null.
		 */
		public void setSelf(T_DataType value) {
			Assert.assertNotNull(value);
			Assert.assertNull(self);
			self = value;
			propertyChangeSupport = new PropertyChangeSupport(self);
		}

		@Override
		public String toString() {
			// Output looks like a header of the bean descriptor's name and an opening brace, then
			// one indented "name = value;" line per property, then a closing brace.
			StringBuffer result = new StringBuffer();

			result.append(beanInfo.getBeanDescriptor().getName()).append(" {\n");

			for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
				result.append("    ").append(propertyDescriptor.getName()).append(" = ").append(
						performGetter(propertyDescriptor)).append(";\n");
			}

			result.append("}");

			return result.toString();
		}

		public void store(File file, String comment) throws IOException {
			// Every property is copied as its store string, whatever its type, so the file holds
			// the same text the mappings read back.
			Properties properties = new Properties();

			for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
				String propertyName = property.getName();
				properties.setProperty(propertyName, getStore().getString(propertyName));
			}

			FileOutputStream stream = null;

			try {
				File parentFile = file.getParentFile();
				// Missing parent directories are created first so the output stream can be opened.
				if (parentFile != null) parentFile.mkdirs();

				stream = new FileOutputStream(file);

				properties.store(stream, comment);
			} finally {
				// Runs whether or not writing succeeded, so the stream is closed on failure too.
				Commons.close(stream);
			}
		}

		/**
		 * Same as store except the properties are written in the XML properties format.
		 */
		public void storeToXml(File file, String comment) throws IOException {
			Properties properties = new Properties();

			for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
				String propertyName = property.getName();
				properties.setProperty(propertyName, getStore().getString(propertyName));
			}

			FileOutputStream stream = null;

			try {
				File parentFile = file.getParentFile();
				if (parentFile != null) parentFile.mkdirs();

				stream = new FileOutputStream(file);

				properties.storeToXML(stream, comment);
			} finally {
				Commons.close(stream);
			}
		}
	}

	/**
	 * Shared pattern used both to write and to parse dates, with fields from year down to
	 * milliseconds joined by hyphens.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

	/**
	 * Carries one validation outcome; the source is the form that was validated.
	 */
	public static final class ValidationEvent extends EventObject {
		private static final long serialVersionUID = -7972646606140238864L;

		/**
		 * Three outcome levels, from success through warning to error; validate reports failure
		 * only for the error level.
		 */
		public static final int TYPE_SUCCESS = 1;
		public static final int TYPE_WARNING = 2;
		public static final int TYPE_ERROR = 3;

		private final String message;

		private final int messageType;

		public ValidationEvent(Object source, String message, int messageType) {
			super(source);
			this.message = message;
			this.messageType = messageType;
		}

		public String getMessage() {
			return message;
		}

		public int getMessageType() {
			return messageType;
		}
	}

	public static interface ValidationListener {
		void validationPerformed(ValidationEvent event);
	}

	/**
	 * Collects the outcome of one validation pass; an error wins over a warning, a warning wins
	 * over a success, and the first success message is kept.
	 */
	public static final class ValidationResult {
		// Thrown by setError to abort the remaining validators; caught in Form.validateForm
		static final class MyException extends Error {
			private static final long serialVersionUID = 1L;

			public MyException(String message) {
				super(message);
			}
		}

		private ValidationEvent event;

		private final Form<?> form;

		private ValidationResult(Form<?> form) {
			this.form = form;
		}

		/**
		 * When no validator set anything, the pass counts as a success with no message.
		 */
		private ValidationEvent getEvent() {
			if (event == null) event = new ValidationEvent(form, null, ValidationEvent.TYPE_SUCCESS);
			return event;
		}

		/**
		 * Never returns: the exception unwinds out of the validator, so no later validator in the
		 * pass runs.
		 */
		public void setError(String errorMessage) {
			throw new MyException(errorMessage);
		}

		private void setErrorInternal(String errorMessage) {
			event = new ValidationEvent(form, errorMessage, ValidationEvent.TYPE_ERROR);
		}

		public void setSuccess(String infoMessage) {
			// Any earlier event, of any level, keeps precedence over a success.
			if (event != null) return;
			event = new ValidationEvent(form, infoMessage, ValidationEvent.TYPE_SUCCESS);
		}

		public void setWarning(String warningMessage) {
			// Replaces only a success; the first warning stays, so a later warning in the same
			// pass is dropped.
			if (event != null && event.getMessageType() != ValidationEvent.TYPE_SUCCESS) return;
			event = new ValidationEvent(form, warningMessage, ValidationEvent.TYPE_WARNING);
		}
	}

	public static interface Validator<T_DataType> {
		void validateForm(T_DataType data, ValidationResult result);
	}

	private interface ValueMapping<T> {
		T load(IPreferenceStore store, String name);

		void saveDefault(IPreferenceStore store, String name, String literal);

		void save(IPreferenceStore store, String name, T value);
	}

	/**
	 * Enumerations of the VisualEnumeration kind get a fresh mapping built around the given class,
	 * since their literals depend on it; every other type must be a key of VALUE_MAPPINGS or the
	 * assertion fails.
	 */
	public static ValueMapping<?> getMapping(Class<?> key) {
		if (VisualEnumeration.class.isAssignableFrom(key)) return new ValueMapping<Object>() {
			public Object load(IPreferenceStore store, String name) {
				String result = store.getString(name);

				// An empty store string stands for no value and loads as null.
				if (result == null || result.length() == 0) return null;

				VisualEnumeration[] enumConstants = (VisualEnumeration[]) key.getEnumConstants();

				for (int index = 0; index < enumConstants.length; ++index) {
					if (enumConstants[index].getLiteral().equals(result)) {
						return enumConstants[index];
					}
				}

				// A stored literal that matches no constant also loads as null instead of failing.
				return null;
			}

			public void save(IPreferenceStore store, String name, Object value) {
				VisualEnumeration[] enumConstants = (VisualEnumeration[]) key.getEnumConstants();

				for (int index = 0; index < enumConstants.length; ++index) {
					// Accepts either a constant or a String equal to a constant's literal; both
					// store the literal.
					if (enumConstants[index].equals(value) || enumConstants[index].getLiteral().equals(value)) {
						store.setValue(name, enumConstants[index].getLiteral());
						return;
					}
				}

				// Null or an unmatched value resets the property to its registered default.
				store.setToDefault(name);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, literal);
			}
		};

		@SuppressWarnings("rawtypes")
		ValueMapping result = VALUE_MAPPINGS.get(key);
		Assert.assertNotNull(result);
		return result;
	}

	private static final Map<Class<?>, ValueMapping<?>> VALUE_MAPPINGS = new HashMap<Class<?>, ValueMapping<?>>();

	static {
		ValueMapping<Byte> byteMapping = new ValueMapping<Byte>() {
			public Byte load(IPreferenceStore store, String name) {
				// Stored as int and narrowed on load, so a stored 300 comes back as 44.
				return (byte) store.getInt(name);
			}

			public void save(IPreferenceStore store, String name, Byte value) {
				// A null value clears the stored entry back to its default rather than storing
				// anything.
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, Byte.valueOf(literal));
			}
		};
		ValueMapping<Short> shortMapping = new ValueMapping<Short>() {
			public Short load(IPreferenceStore store, String name) {
				// Stored as int and narrowed on load, so a stored 70000 comes back as 4464.
				return (short) store.getInt(name);
			}

			public void save(IPreferenceStore store, String name, Short value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, Short.valueOf(literal));
			}
		};
		ValueMapping<Integer> intMapping = new ValueMapping<Integer>() {
			public Integer load(IPreferenceStore store, String name) {
				return store.getInt(name);
			}

			public void save(IPreferenceStore store, String name, Integer value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, Integer.valueOf(literal));
			}
		};
		ValueMapping<Long> longMapping = new ValueMapping<Long>() {
			public Long load(IPreferenceStore store, String name) {
				return store.getLong(name);
			}

			public void save(IPreferenceStore store, String name, Long value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, Long.valueOf(literal));
			}
		};
		ValueMapping<Float> floatMapping = new ValueMapping<Float>() {
			public Float load(IPreferenceStore store, String name) {
				return store.getFloat(name);
			}

			public void save(IPreferenceStore store, String name, Float value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, Float.valueOf(literal));
			}
		};
		ValueMapping<Double> doubleMapping = new ValueMapping<Double>() {
			public Double load(IPreferenceStore store, String name) {
				return store.getDouble(name);
			}

			public void save(IPreferenceStore store, String name, Double value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, Double.valueOf(literal));
			}
		};
		ValueMapping<Character> charMapping = new ValueMapping<Character>() {
			public Character load(IPreferenceStore store, String name) {
				// Stored as a one-character string; an empty string loads as null, which
				// performGetter turns into the zero character for primitive char.
				String result = store.getString(name);

				if (result == null || result.length() == 0) return null;

				return result.charAt(0);
			}

			public void save(IPreferenceStore store, String name, Character value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, String.valueOf(value));
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				// The literal must be non-empty; only its first character becomes the default.
				store.setDefault(name, String.valueOf(literal.charAt(0)));
			}
		};
		ValueMapping<Boolean> booleanMapping = new ValueMapping<Boolean>() {
			public Boolean load(IPreferenceStore store, String name) {
				return store.getBoolean(name);
			}

			public void save(IPreferenceStore store, String name, Boolean value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				// Any literal other than "true" in some letter case yields a false default.
				store.setDefault(name, Boolean.valueOf(literal));
			}
		};
		ValueMapping<String> stringMapping = new ValueMapping<String>() {
			public String load(IPreferenceStore store, String name) {
				return store.getString(name);
			}

			public void save(IPreferenceStore store, String name, String value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, literal);
			}
		};
		ValueMapping<Date> dateMapping = new ValueMapping<Date>() {
			// Stored as text in the DATE_FORMAT pattern; text that does not parse raises
			// IllegalStateException with the parse error as cause.
			public Date load(IPreferenceStore store, String name) {
				String result = store.getString(name);

				if (result == null || result.length() == 0) return null;

				try {
					return DATE_FORMAT.parse(result);
				} catch (ParseException e) {
					throw new IllegalStateException("Corupt data in store: expected date for " + name, e);
				}
			}

			public void save(IPreferenceStore store, String name, Date value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, DATE_FORMAT.format(value));
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				// The literal is stored unparsed, so a default must already follow DATE_FORMAT or
				// reading it will fail.
				store.setDefault(name, literal);
			}
		};
		// Delegates to the java.util.Date mapping and rewraps the same millisecond value as the
		// SQL date type.
		ValueMapping<java.sql.Date> sqlDateMapping = new ValueMapping<java.sql.Date>() {
			public java.sql.Date load(IPreferenceStore store, String name) {
				Date result = dateMapping.load(store, name);

				return result == null ? null : new java.sql.Date(result.getTime());
			}

			public void save(IPreferenceStore store, String name, java.sql.Date value) {
				dateMapping.save(store, name, value);
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				dateMapping.saveDefault(store, name, literal);
			}
		};
		ValueMapping<File> fileMapping = new ValueMapping<File>() {
			// Stored as the path string; an empty string means no file.
			public File load(IPreferenceStore store, String name) {
				String result = store.getString(name);

				if (result == null || result.length() == 0) return null;

				return new File(result);
			}

			public void save(IPreferenceStore store, String name, File value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value.toString());
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, literal);
			}
		};
		ValueMapping<URL> urlMapping = new ValueMapping<URL>() {
			// A stored string that is not a well-formed URL raises IllegalStateException.
			public URL load(IPreferenceStore store, String name) {
				String result = store.getString(name);

				if (result == null || result.length() == 0) return null;

				try {
					return new URL(result);
				} catch (MalformedURLException e) {
					throw new IllegalStateException("Corupt data in store: expected url for " + name, e);
				}
			}

			public void save(IPreferenceStore store, String name, URL value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value.toString());
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, literal);
			}
		};
		ValueMapping<URI> uriMapping = new ValueMapping<URI>() {
			// A stored string that fails URI syntax raises IllegalStateException.
			public URI load(IPreferenceStore store, String name) {
				String result = store.getString(name);

				if (result == null || result.length() == 0) return null;

				try {
					return new URI(result);
				} catch (URISyntaxException e) {
					throw new IllegalStateException("Corupt data in store: expected uri for " + name, e);
				}
			}

			public void save(IPreferenceStore store, String name, URI value) {
				if (value == null)
					store.setToDefault(name);
				else
					store.setValue(name, value.toString());
			}

			@Override
			public void saveDefault(IPreferenceStore store, String name, String literal) {
				store.setDefault(name, literal);
			}
		};
		VALUE_MAPPINGS.put(byte.class, byteMapping);
		VALUE_MAPPINGS.put(Byte.class, byteMapping);
		VALUE_MAPPINGS.put(short.class, shortMapping);
		VALUE_MAPPINGS.put(Short.class, shortMapping);
		VALUE_MAPPINGS.put(int.class, intMapping);
		VALUE_MAPPINGS.put(Integer.class, intMapping);
		VALUE_MAPPINGS.put(long.class, longMapping);
		VALUE_MAPPINGS.put(Long.class, longMapping);
		VALUE_MAPPINGS.put(float.class, floatMapping);
		VALUE_MAPPINGS.put(Float.class, floatMapping);
		VALUE_MAPPINGS.put(double.class, doubleMapping);
		VALUE_MAPPINGS.put(Double.class, doubleMapping);
		VALUE_MAPPINGS.put(char.class, charMapping);
		VALUE_MAPPINGS.put(Character.class, charMapping);
		VALUE_MAPPINGS.put(boolean.class, booleanMapping);
		VALUE_MAPPINGS.put(Boolean.class, booleanMapping);
		VALUE_MAPPINGS.put(String.class, stringMapping);
		VALUE_MAPPINGS.put(Date.class, dateMapping);
		VALUE_MAPPINGS.put(java.sql.Date.class, sqlDateMapping);
		VALUE_MAPPINGS.put(File.class, fileMapping);
		VALUE_MAPPINGS.put(URL.class, urlMapping);
		VALUE_MAPPINGS.put(URI.class, uriMapping);
	}

	private final Class<T_DataType> dataType;

	private final DataImplementation dataImplementation;

	/**
	 * Without a store the data lives in a fresh in-memory preference store.
	 */
	public Form(Class<T_DataType> dataType) {
		this.dataType = dataType;
		dataImplementation = createDataImpl(dataType, null);
	}

	public Form(Class<T_DataType> dataType, IPreferenceStore store) {
		this.dataType = dataType;
		dataImplementation = createDataImpl(dataType, store);
	}

	public Form(Class<T_DataType> dataType, File propertiesFile) throws IOException {
		this.dataType = dataType;

		// The store is loaded before the handler is built, so defaults are registered on top of
		// the file's values and load errors surface as IOException from this constructor.
		PreferenceStore store = new PreferenceStore(propertiesFile.getAbsolutePath());
		store.load();
		dataImplementation = createDataImpl(dataType, store);
	}

	/**
	 * Guarded by its own monitor; validate copies it under that lock and notifies outside it.
	 */
	private final transient Set<ValidationListener> validationListeners = new HashSet<ValidationListener>();

	public void addValidationListener(ValidationListener listener) {
		synchronized (validationListeners) {
			validationListeners.add(listener);
		}
	}

	public void removeValidationListener(ValidationListener listener) {
		synchronized (validationListeners) {
			validationListeners.remove(listener);
		}
	}

	/**
	 * A hash set, so validators run in no defined order and adding the same validator twice keeps
	 * one entry.
	 */
	private final transient Set<Validator<T_DataType>> validators = new HashSet<Validator<T_DataType>>();

	public void addValidator(Validator<T_DataType> validator) {
		synchronized (validators) {
			validators.add(validator);
		}
	}

	public void removeValidator(Validator<T_DataType> validator) {
		synchronized (validators) {
			validators.remove(validator);
		}
	}

	/**
	 * Mirrors the listeners added to the change support so removeAllListeners can detach exactly
	 * these.
	 */
	private final transient Set<PropertyChangeListener> changeListeners = new HashSet<PropertyChangeListener>();

	public void addChangeListener(PropertyChangeListener listener) {
		synchronized (changeListeners) {
			dataImplementation.getPropertyChangeSupport().addPropertyChangeListener(listener);
			changeListeners.add(listener);
		}
	}

	public void removeChangeListener(PropertyChangeListener listener) {
		synchronized (changeListeners) {
			dataImplementation.getPropertyChangeSupport().removePropertyChangeListener(listener);
			changeListeners.remove(listener);
		}
	}

	/**
	 * Builds an independent proxy with its own handler and store; it is not the form's own data
	 * and changes to it are not tracked by this form.
	 */
	public T_DataType createData(Class<T_DataType> dataType) {
		return createDataImpl(dataType, null).getSelf();
	}

	public T_DataType createData(Class<T_DataType> dataType, IPreferenceStore store) {
		return createDataImpl(dataType, store).getSelf();
	}

	/**
	 * Order matters: the handler is built first, then the proxy around it, and only then setSelf,
	 * after which getSelf and change support are usable.
	 */
	private DataImplementation createDataImpl(Class<T_DataType> dataType, IPreferenceStore store) {
		DataImplementation dataImplementation;

		try {
			dataImplementation = new DataImplementation(store != null ? store : new PreferenceStore(), Introspector
					.getBeanInfo(dataType));
		} catch (IntrospectionException ex) {
			throw new IllegalStateException(ex);
		}

		// The proxy implements only dataType, so dataType must be an interface for Proxy to accept
		// it.
		Object implementation = Proxy.newProxyInstance(dataType.getClassLoader(), new Class[] { dataType },
				dataImplementation);

		Assert.assertTrue(dataType.isAssignableFrom(implementation.getClass()));

		dataImplementation.setSelf(dataType.cast(implementation));

		return dataImplementation;
	}

	public T_DataType getData() {
		return dataImplementation.getSelf();
	}

	public Class<T_DataType> getDataType() {
		return dataType;
	}

	/**
	 * Written under the form's monitor in validate; null until the first validation.
	 */
	private ValidationEvent lastValidationEvent;

	public ValidationEvent getLastValidationEvent() {
		return lastValidationEvent;
	}

	public IPreferenceStore getPreferenceStore() {
		return dataImplementation.getStore();
	}

	public Object getProperty(String name) {
		return dataImplementation.getProperty(name);
	}

	public void setProperty(String name, Object value) {
		dataImplementation.setProperty(name, value);
	}

	@Override
	public String toString() {
		return dataImplementation.toString();
	}

	/**
	 * Returns true for success and warning outcomes, false only for an error.
	 */
	public final boolean validate() {
		final ValidationResult validationResult = new ValidationResult(this);

		final Validator<T_DataType>[] targetValidators;

		synchronized (validators) {
			// Snapshot so validators can be added or removed while a pass runs without disturbing
			// the iteration.
			targetValidators = validators.toArray(new Validator[validators.size()]);
		}

		ValidationEvent event;

		// Holding the form's monitor serializes concurrent passes, so the stored last event
		// matches the pass that produced it.
		synchronized (this) {
			validateForm(targetValidators, validationResult);

			event = validationResult.getEvent();
			lastValidationEvent = event;
		}

		final ValidationListener[] targetListeners;

		synchronized (validationListeners) {
			targetListeners = validationListeners.toArray(new ValidationListener[validationListeners.size()]);
		}

		// Listeners run outside every lock on a copied array, so a listener may register or remove
		// listeners without a concurrent modification of the set.
		for (ValidationListener listener : targetListeners) {
			listener.validationPerformed(event);
		}

		if (event.getMessageType() != ValidationEvent.TYPE_ERROR) return true;

		return false;
	}

	private void validateForm(Validator<T_DataType>[] targetValidators, final ValidationResult validationResult) {
		for (Validator<T_DataType> validator : targetValidators) {
			try {
				// Each validator receives the form's own proxy, so it reads the live store values.
				validator.validateForm(getData(), validationResult);
			} catch (ValidationResult.MyException ex) {
				// An error ends the pass at once; validators after the failing one are skipped and
				// earlier successes or warnings are replaced.
				validationResult.setErrorInternal(ex.getMessage());
				return;
			}

		}
	}

	public void store(File file, String comment) throws IOException {
		dataImplementation.store(file, comment);
	}

	public void storeToXml(File file, String comment) throws IOException {
		dataImplementation.storeToXml(file, comment);
	}

	/**
	 * Clears validators as well as both listener kinds; change listeners are first detached from
	 * the change support, then forgotten.
	 */
	public void removeAllListeners() {
		synchronized (validationListeners) {
			validationListeners.clear();
		}

		synchronized (validators) {
			validators.clear();
		}

		synchronized (changeListeners) {
			for (PropertyChangeListener listener : changeListeners) {
				dataImplementation.getPropertyChangeSupport().removePropertyChangeListener(listener);
			}
			changeListeners.clear();
		}
	}
}
