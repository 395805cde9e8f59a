/* Stand-in for OpenAMF (org.openamf): the gateway configuration, shared and safe to read while services are added. Written for MyFlex from its callers; not the original code. */
package org.openamf.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenAMFConfig {

	private static final OpenAMFConfig INSTANCE = new OpenAMFConfig();

	private final Map<String, ServiceConfig> services = new ConcurrentHashMap<String, ServiceConfig>();
	/** Java class name to ActionScript class name. */
	private final Map<String, String> customClasses = new ConcurrentHashMap<String, String>();

	public static OpenAMFConfig getInstance() {
		return INSTANCE;
	}

	public void addServiceConfig(ServiceConfig serviceConfig) {
		services.put(serviceConfig.getName(), serviceConfig);
	}

	public ServiceConfig getServiceConfig(String name) {
		return name == null ? null : services.get(name);
	}

	public void addCustomClassMapping(String javaClassName, String customClassName) {
		customClasses.put(javaClassName, customClassName);
	}

	/** The ActionScript class name mapped to the Java class, or null. */
	public String getCustomClassName(String javaClassName) {
		return customClasses.get(javaClassName);
	}

	public String toString() {
		return "OpenAMFConfig[services=" + services.values() + ", customClasses=" + customClasses + "]";
	}
}
