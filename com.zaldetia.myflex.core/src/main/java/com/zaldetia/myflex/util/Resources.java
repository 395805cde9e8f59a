package com.zaldetia.myflex.util;

import com.zaldetia.myflex.core.CoreCodes;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.Bundle;

public final class Resources {

	/** Default constructor */
	private Resources() {
		// private constructor
	}
	
	/**
     * This method performs initialization of static File fields in a given container class.
     * It provides an easy way of concentrating File objects of bundle entries
     * in one class, to simplify access to them everywhere in the code.
     * @param bundle	bundle containing initialized resources
	 * @param propertiesFilePath path for accessing the resources properties file. Used as argument for a Class's getResourceAsStream() method
	 * @param resourcesClass resources holding class to initialize
     */
    public static void initializeResources(Bundle bundle, String propertiesFilePath,
            Class<?> resourcesClass) {
        // Retrieve the declared fields of the resources container
        Field[] fields = resourcesClass.getDeclaredFields();
        // Retrieve InputStream of the resources properties file
        InputStream propertiesStream = resourcesClass
                .getResourceAsStream(propertiesFilePath);
        Properties properties = new Properties();
        try {
            properties.load(propertiesStream);
        } catch (IOException e) {
            // Analyzing an I/O error building trace message
            throw new MyFlexRuntimeException(bundle.getSymbolicName(), MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_RESOURCES_PROPS_LOAD_IO,
                    MessageFormat.format("I/O error while reading resources property file {0} for class {1}",
                            propertiesFilePath, resourcesClass.getName()), e);
        } catch (IllegalArgumentException e) {
            // Analyzing a malformed Unicode escape sequence in the property file
            throw new MyFlexRuntimeException(bundle.getSymbolicName(), MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_RESOURCES_PROPS_LOAD_UNICODE,
                    MessageFormat.format(
                            "Malformed Unicode escape sequence in resources property file {0} for class {1}",
                            propertiesFilePath, resourcesClass.getName()), e);
        } finally {
            // The properties are read completely before any field is set, so a load error leaves
            // every field unassigned.
            Commons.close(propertiesStream);
        }
            // Declared outside the try so the catch blocks can name the field and path that
            // failed. Fields set before the failing one keep their values.
            String resourcePath = null;
            Field field = null;
            try {
                // Import file references from properties file into resources container class
                for (int i = 0; i < fields.length; i++) {
                    field = fields[i];
                    //  Only static fields can be assigned
                    if (!Modifier.isStatic(field.getModifiers())) continue;
                    if (!field.isAccessible()) { // SECURITY EXCEPTION MAY BE THROWN
                        field.setAccessible(true); // Can set access to field in AccessibleObject parent class
                    }
                    // Get entry path from resources properties, resolve it to a File and set it to field
                    resourcePath = properties.getProperty(field.getName());
                    // Fail if the field name is not found in resources (often it means mis typing)
                    if (resourcePath == null) {
    					throw new MyFlexRuntimeException(bundle.getSymbolicName(), 
    							MyFlex.CAPABILITY_COMMON,
    							CoreCodes.CODE_ERROR_RESOURCES_INIT_NO_PROPERTY,
    							MessageFormat.format("No property for field {0} of resources class {1} from bundle {2}.", field.getName(),
    									resourcesClass.getName(),
    									bundle.getSymbolicName()), 
    						new IllegalStateException());
                    }
                    File bundleEntry = Commons.getBundleEntry(bundle, resourcePath);
					// The receiver is null because only static fields reach this point. A final
					// field or one whose type cannot hold a File makes set throw, and that is
					// reported below.
					field.set(null, bundleEntry);
                }
			} catch (CoreException e) {
				throw new MyFlexRuntimeException(bundle.getSymbolicName(), MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_RESOURCES_INIT_ENTRY_URL, MessageFormat.format(
						"Failed to convert the entry path {0} whithin bundle {1} to absolute file path while initializing field {2} of resources class {3}.",
						resourcePath,
						bundle.getSymbolicName(),
						field.getName(),
						resourcesClass.getName()
                    ),
                    e);
            } catch (IllegalAccessException e) {
                // Analyzing a not accessible resources container field
                throw new MyFlexRuntimeException(bundle.getSymbolicName(), MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_RESOURCES_INIT_FIELD_ACCESS, MessageFormat.format(
                        "Unexpected failure of accessing field {0} of resources class {1} from bundle {2}.",
                        field.getName(), resourcesClass.getName(), bundle.getSymbolicName()),
                        e);
            } catch (IllegalArgumentException e) {
                // Analyzing an attempt to assign a File to a non-File resources container field
                throw new MyFlexRuntimeException(bundle.getSymbolicName(), MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_RESOURCES_INIT_FIELD_ILLEGAL, MessageFormat.format(
                        "Illegal field {0} of resources class {1} from bundle {2}.",
                        field.getName(), resourcesClass.getName(), bundle.getSymbolicName()),
                        e);
            } catch (ExceptionInInitializerError e) {
                // Analysing an exception in static initializer of the resources container class
                throw new MyFlexRuntimeException(bundle.getSymbolicName(), MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_RESOURCES_INIT_FIELD_STATIC_INIT, MessageFormat.format(
                        "Error in static initialization provoked by accessing field {0} of resources class {1} from bundle {2}.",
                        field.getName(), resourcesClass.getName(), bundle.getSymbolicName()),
                        e);
            }
    }

}
