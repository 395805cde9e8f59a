/* Stand-in for OpenAMF (org.openamf): writes an AMF0 message. Written for MyFlex from its callers; not the original code. */
package org.openamf.io;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.openamf.AMFBody;
import org.openamf.AMFHeader;
import org.openamf.AMFMessage;
import org.openamf.ASObject;
import org.w3c.dom.Document;

public class AMFSerializer {

	protected DataOutputStream outputStream;

	public AMFSerializer(DataOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void serializeMessage(AMFMessage message) throws IOException {
		outputStream.writeShort(message.getVersion());
		outputStream.writeShort(message.getHeaders().size());
		for (AMFHeader header : message.getHeaders()) {
			outputStream.writeUTF(header.getName());
			outputStream.writeBoolean(header.isMustUnderstand());
			outputStream.writeInt(-1);
			writeData(header.getValue());
		}
		outputStream.writeShort(message.getBodyCount());
		for (AMFBody body : message.getBodies()) {
			outputStream.writeUTF(String.valueOf(body.getTarget()));
			outputStream.writeUTF(String.valueOf(body.getResponse()));
			outputStream.writeInt(-1);
			writeData(body.getValue());
		}
		outputStream.flush();
	}

	/** Writes one value with its AMF0 type marker. */
	protected void writeData(Object value) throws IOException {
		if (value == null) {
			outputStream.writeByte(5);
		} else if (value instanceof Number) {
			outputStream.writeByte(0);
			outputStream.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			outputStream.writeByte(1);
			outputStream.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof String || value instanceof Character) {
			String s = value.toString();
			if (utfLength(s) > 65535) {
				outputStream.writeByte(12);
				writeLongString(s);
			} else {
				outputStream.writeByte(2);
				outputStream.writeUTF(s);
			}
		} else if (value instanceof Date) {
			outputStream.writeByte(11);
			outputStream.writeDouble(((Date) value).getTime());
			outputStream.writeShort(0);
		} else if (value instanceof Object[] || value instanceof Collection) {
			Object[] items = value instanceof Object[] ? (Object[]) value : ((Collection<?>) value).toArray();
			outputStream.writeByte(10);
			outputStream.writeInt(items.length);
			for (Object item : items)
				writeData(item);
		} else if (value instanceof ASObject && ((ASObject) value).getType() != null) {
			outputStream.writeByte(16);
			outputStream.writeUTF(((ASObject) value).getType());
			writeProperties((Map<?, ?>) value);
		} else if (value instanceof Map) {
			outputStream.writeByte(3);
			writeProperties((Map<?, ?>) value);
		} else if (value instanceof Document) {
			outputStream.writeByte(15);
			writeLongString(toXml((Document) value));
		} else {
			writeObject(value);
		}
	}

	/** Writes a Java bean as an anonymous object of its readable properties. */
	protected void writeObject(Object object) throws IOException {
		outputStream.writeByte(3);
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors()) {
				Method read = property.getReadMethod();
				if (read == null || property.getName().equals("class"))
					continue;
				outputStream.writeUTF(property.getName());
				writeData(read.invoke(object));
			}
		} catch (IntrospectionException | ReflectiveOperationException e) {
			throw new IOException("Cannot write " + object.getClass().getName() + ": " + e, e);
		}
		outputStream.writeShort(0);
		outputStream.writeByte(9);
	}

	private void writeProperties(Map<?, ?> map) throws IOException {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			outputStream.writeUTF(String.valueOf(entry.getKey()));
			writeData(entry.getValue());
		}
		outputStream.writeShort(0);
		outputStream.writeByte(9);
	}

	private void writeLongString(String s) throws IOException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		outputStream.writeInt(bytes.length);
		outputStream.write(bytes);
	}

	/** Byte length of s as DataOutputStream.writeUTF would encode it. */
	private static int utfLength(String s) {
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			length += (c >= 1 && c <= 0x7F) ? 1 : (c <= 0x7FF ? 2 : 3);
		}
		return length;
	}

	private static String toXml(Document document) throws IOException {
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IOException("Cannot write XML document: " + e, e);
		}
	}
}
