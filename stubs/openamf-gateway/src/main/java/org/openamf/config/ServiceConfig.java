/* Stand-in for OpenAMF (org.openamf): one remoting service, the name clients call and the Java class that answers. Written for MyFlex from its callers; not the original code. */
package org.openamf.config;

public class ServiceConfig {

	private String name;
	private String serviceLocation;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Class name of the service. */
	public String getServiceLocation() {
		return serviceLocation;
	}

	public void setServiceLocation(String serviceLocation) {
		this.serviceLocation = serviceLocation;
	}

	public String toString() {
		return name + "=" + serviceLocation;
	}
}
