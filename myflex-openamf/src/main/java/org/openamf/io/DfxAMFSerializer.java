/*
 * AMF serializer whose object writer filters bean properties and forces a typed class name for
 * ChangeSupport instances. writeObject picks the anonymous or the custom class marker, then walks
 * the bean's property descriptors, writing each name followed by its value through writeData, and
 * closes with the end code. The names "class" and "changedPropertyNames" are skipped for every
 * object, while "properties" is skipped only for ChangeSupport.
 */
package org.openamf.io;

import com.lorrarix.remoting.ChangeSupport;

import java.beans.PropertyDescriptor;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openamf.config.OpenAMFConfig;

/**
 * Derived form :  AMFSerializer.java
 *
 * This class support an optional properties ignore list for ChangeSupport instances:
 *
 * When an instance of type ChangeSupport is serialized, the following properties:
 *		- class
 *		- properties
 *		- changedPropertyNames
 * are ignored.
 */
public class DfxAMFSerializer extends AMFSerializer {

	/** Apache Commons Logging. */
	private static final Log log = LogFactory.getLog(AMFSerializer.class);
	
	
	// properties ignored for ChangeSupport AMF serialization
	private HashSet m_ignoredProps;

	/** Constructor. */
	public DfxAMFSerializer (DataOutputStream outputStream) {
		
		super(outputStream);
		// This ignore set is applied only to ChangeSupport instances; its names are fixed here and
		// only read afterwards.
		m_ignoredProps = new HashSet(16);
		m_ignoredProps.add("class");
		m_ignoredProps.add("properties");
		m_ignoredProps.add("changedPropertyNames");
	}
		
	//----------------------------------------------------------------------
	protected void writeObject (Object object) throws IOException {
		
		if (log.isDebugEnabled()) {
			if (object == null)
				log.debug("Writing object, object param == null");
			else
				log.debug("Writing object, class = " + object.getClass());
		}
		
		// The class name mapping comes from the shared OpenAMFConfig; null means no alias is
		// configured for this class.
		String customClassName = OpenAMFConfig.getInstance().getCustomClassName(object.getClass().getName());

		Set ignoredProps = null;
		
		// Is this a ChangeSupport ?
		if (object instanceof ChangeSupport)
			ignoredProps = m_ignoredProps;
		
		// A ChangeSupport with no configured alias is still sent as a typed object under its Java
		// class name, not as an anonymous object.
		if (customClassName == null && (object instanceof ChangeSupport))
			customClassName = object.getClass().getName();

		if (customClassName == null) // anonymous object
			outputStream.writeByte(3);
		else {
			if (log.isDebugEnabled()) 
				log.debug("customClassName : " + customClassName);
			
			// custom class marker
			outputStream.writeByte(16);
			outputStream.writeUTF(customClassName);
		}
		
		try {
			PropertyDescriptor[] properties = PropertyUtils.getPropertyDescriptors(object);
			for (int i = 0; i < properties.length; i++) {
				
				// "class" and "changedPropertyNames" are dropped for every bean here, so for
				// ChangeSupport the ignore set adds only "properties".
				String propName = properties[i].getName();
				// Ignoring the standard ChangeSupport class property
				if (propName.equals("class"))
					continue;
				
				if (propName.equals("changedPropertyNames"))
					continue;
				
				if (ignoredProps != null) {
					if (ignoredProps.contains(propName)) 
						continue;
				}
				
				
				
				String propertyName = properties[i].getName(); 
				Method readMethod = properties[i].getReadMethod();
				Object propertyValue = null; 

				// A property with no getter is still written, with its name and a null value,
				// after an error is logged.
				if (readMethod == null)
					log.error("unable to find readMethod for : " + propertyName + " writing null!");
				else {
					if (log.isDebugEnabled()) 
						log.debug("invoking readMethod " + readMethod + ", propName=" + propName);
					propertyValue = readMethod.invoke(object);					
				}
				if (log.isDebugEnabled()) 
					log.debug(propertyName + " = " + propertyValue);
				// writes the property name
				outputStream.writeUTF(propertyName);
				// writes the property value
				writeData(propertyValue);
			}
			// writes the object end code :
			outputStream.writeShort(0);
			outputStream.writeByte(9);		
		}
		catch (RuntimeException re) {
			// Runtime exceptions, including those from writeData, pass through unchanged. Checked
			// ones, such as reflection failures from invoke, are logged and rewrapped as an
			// IOException that carries only the message.
			throw re;
		}
		catch (Exception e) {
			log.error(e, e);
			throw new IOException(e.getMessage());
		}
	}
	
	
	// --------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------
}
