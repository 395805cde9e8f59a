/* Stand-in for OpenAMF (org.openamf): AMF0 message body. Written for MyFlex from its callers; not the original code. */
package org.openamf;

import java.util.Arrays;

public class AMFBody {

	private final String target;
	private final String response;
	private final Object value;
	/** AMF0 type marker of the value, informational only; -1 when not given. */
	private byte type;

	public AMFBody(String target, String response, Object value) {
		this(target, response, value, (byte) -1);
	}

	public AMFBody(String target, String response, Object value, byte type) {
		this.target = target;
		this.response = response;
		this.value = value;
		this.type = type;
	}

	public String getTarget() {
		return target;
	}

	public String getResponse() {
		return response;
	}

	public Object getValue() {
		return value;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	/** The target up to its last '.', or the whole target when it has none. */
	public String getServiceName() {
		if (target == null)
			return null;
		int dot = target.lastIndexOf('.');
		return dot < 0 ? target : target.substring(0, dot);
	}

	/** The target after its last '.'. */
	public String getServiceMethodName() {
		if (target == null)
			return null;
		return target.substring(target.lastIndexOf('.') + 1);
	}

	public String toString() {
		Object shown = value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value;
		return "AMFBody[target=" + target + ", response=" + response + ", value=" + shown + "]";
	}
}
