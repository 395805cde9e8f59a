/* Stand-in for OpenAMF (org.openamf): reads an AMF0 message. Written for MyFlex from its callers; not the original code. */
package org.openamf.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.openamf.AMFBody;
import org.openamf.AMFHeader;
import org.openamf.AMFMessage;
import org.openamf.ASObject;
import org.xml.sax.SAXException;

public class AMFDeserializer {

	private final DataInputStream inputStream;
	private final AMFMessage message = new AMFMessage();
	/** Objects read so far in the current header or body, for reference markers. */
	private final List<Object> objects = new ArrayList<Object>();

	/** Reads the whole message from the stream. */
	public AMFDeserializer(DataInputStream inputStream) throws IOException {
		this.inputStream = inputStream;
		message.setVersion(inputStream.readUnsignedShort());
		int headerCount = inputStream.readUnsignedShort();
		for (int i = 0; i < headerCount; i++) {
			String name = inputStream.readUTF();
			boolean mustUnderstand = inputStream.readBoolean();
			inputStream.readInt();
			objects.clear();
			message.addHeader(new AMFHeader(name, mustUnderstand, readData(inputStream.readByte())));
		}
		int bodyCount = inputStream.readUnsignedShort();
		for (int i = 0; i < bodyCount; i++) {
			String target = inputStream.readUTF();
			String response = inputStream.readUTF();
			inputStream.readInt();
			objects.clear();
			byte type = inputStream.readByte();
			message.addBody(new AMFBody(target, response, readData(type), type));
		}
	}

	public AMFMessage getAMFMessage() {
		return message;
	}

	private Object readData(byte marker) throws IOException {
		switch (marker) {
		case 0:
			return Double.valueOf(inputStream.readDouble());
		case 1:
			return Boolean.valueOf(inputStream.readBoolean());
		case 2:
			return inputStream.readUTF();
		case 3:
			return readProperties(new ASObject());
		case 5:
		case 6:
		case 13:
			return null;
		case 7:
			int index = inputStream.readUnsignedShort();
			if (index >= objects.size())
				throw new IOException("AMF0 reference " + index + " to an object not read yet");
			return objects.get(index);
		case 8:
			inputStream.readInt();
			return readProperties(new ASObject());
		case 10:
			int count = inputStream.readInt();
			List<Object> list = new ArrayList<Object>();
			objects.add(list);
			for (int i = 0; i < count; i++)
				list.add(readData(inputStream.readByte()));
			return list;
		case 11:
			Date date = new Date((long) inputStream.readDouble());
			inputStream.readShort();
			return date;
		case 12:
			return readLongString();
		case 15:
			try {
				byte[] xml = readLongString().getBytes(StandardCharsets.UTF_8);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			} catch (ParserConfigurationException | SAXException e) {
				throw new IOException("Cannot read XML document: " + e, e);
			}
		case 16:
			return readProperties(new ASObject(inputStream.readUTF()));
		default:
			throw new IOException("Unknown AMF0 type marker " + marker);
		}
	}

	/** Registers the object, then reads name/value pairs up to an empty name and the end marker 9. */
	private ASObject readProperties(ASObject object) throws IOException {
		objects.add(object);
		for (String key = inputStream.readUTF(); ; key = inputStream.readUTF()) {
			byte marker = inputStream.readByte();
			if (key.isEmpty() && marker == 9)
				return object;
			object.put(key, readData(marker));
		}
	}

	private String readLongString() throws IOException {
		int length = inputStream.readInt();
		if (length < 0)
			throw new IOException("Negative AMF0 long string length " + length);
		byte[] bytes = new byte[length];
		inputStream.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
