/* Stand-in for OpenAMF (org.openamf): AMF0 message header. Written for MyFlex from its callers; not the original code. */
package org.openamf;

public class AMFHeader {

	private final String name;
	private final boolean mustUnderstand;
	private final Object value;

	public AMFHeader(String name, boolean mustUnderstand, Object value) {
		this.name = name;
		this.mustUnderstand = mustUnderstand;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public boolean isMustUnderstand() {
		return mustUnderstand;
	}

	public Object getValue() {
		return value;
	}
}
