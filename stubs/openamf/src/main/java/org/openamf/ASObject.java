/* Stand-in for OpenAMF (org.openamf): an ActionScript object, typed or anonymous. Written for MyFlex from its callers; not the original code. */
package org.openamf;

import java.util.HashMap;

public class ASObject extends HashMap<String, Object> {

	/** ActionScript class name; null for an anonymous object. */
	private String type;

	public ASObject() {
	}

	public ASObject(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
