/* Stand-in for OpenAMF (org.openamf): AMF0 message (version, headers, bodies). Written for MyFlex from its callers; not the original code. */
package org.openamf;

import java.util.ArrayList;
import java.util.List;

public class AMFMessage {

	private int version;
	private final List<AMFHeader> headers = new ArrayList<AMFHeader>();
	private final List<AMFBody> bodies = new ArrayList<AMFBody>();

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void addHeader(AMFHeader header) {
		headers.add(header);
	}

	public void addBody(AMFBody body) {
		bodies.add(body);
	}

	public List<AMFHeader> getHeaders() {
		return headers;
	}

	public List<AMFBody> getBodies() {
		return bodies;
	}

	public AMFBody getBody(int index) {
		return bodies.get(index);
	}

	public int getBodyCount() {
		return bodies.size();
	}
}
