/* Stand-in for OpenAMF (org.openamf): reads a configuration file into the OpenAMFConfig pushed on the stack. Written for MyFlex from its callers; not the original code. */
package org.openamf.config;

import org.apache.commons.digester.Digester;

/**
 * Reads
 * <pre>
 * &lt;openamf-config&gt;
 * 	&lt;service name="a.b.C" class="a.b.C"/&gt;
 * 	&lt;custom-class-mapping java-class="a.b.Dto" custom-class="b.Dto"/&gt;
 * &lt;/openamf-config&gt;
 * </pre>
 */
public class ConfigDigester extends Digester {

	public ConfigDigester() {
		addObjectCreate("*/service", ServiceConfig.class);
		addSetProperties("*/service", "class", "serviceLocation");
		addSetNext("*/service", "addServiceConfig");
		addCallMethod("*/custom-class-mapping", "addCustomClassMapping", 2);
		addCallParam("*/custom-class-mapping", 0, "java-class");
		addCallParam("*/custom-class-mapping", 1, "custom-class");
	}
}
