/* Tests for the OpenAMF stand-in (org.pridadex): AMF0 round trip, references and unknown markers. */
package org.pridadex.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.pridadex.AMFBody;
import org.pridadex.AMFHeader;
import org.pridadex.AMFMessage;
import org.pridadex.ASObject;

public class AMFRoundTripTest {

	public static class Person {
		public String getName() { return "Ann"; }
		public int getAge() { return 30; }
	}

	@Test
	public void roundTripKeepsValues() throws IOException {
		String longString = "é".repeat(40000);
		Date date = new Date(1234567890123L);
		ASObject anonymous = new ASObject();
		anonymous.put("a", 1);
		ASObject typed = new ASObject("com.example.Thing");
		typed.put("n", "x");
		AMFMessage message = new AMFMessage();
		message.addHeader(new AMFHeader("auth", true, "secret"));
		message.addBody(new AMFBody("svc.Echo.run", "/1", new Object[] { 7, 2.5, true, "hi", longString, date, null,
				Arrays.asList("x", 'c'), anonymous, typed, new Person() }, (byte) 10));
		message.addBody(new AMFBody("ping", null, false));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new AMFSerializer(new DataOutputStream(bytes)).serializeMessage(message);
		AMFMessage read = new AMFDeserializer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))).getAMFMessage();

		AMFHeader header = read.getHeaders().get(0);
		assertEquals("auth", header.getName());
		assertTrue(header.isMustUnderstand());
		assertEquals("secret", header.getValue());
		assertEquals(2, read.getBodyCount());
		AMFBody body = read.getBody(0);
		assertEquals("svc.Echo", body.getServiceName());
		assertEquals("run", body.getServiceMethodName());
		assertEquals("/1", body.getResponse());
		assertEquals(10, body.getType());
		List<?> values = (List<?>) body.getValue();
		assertEquals(Arrays.asList(7.0, 2.5, true, "hi", longString, date, null, Arrays.asList("x", "c")), values.subList(0, 8));
		ASObject anonymousRead = (ASObject) values.get(8);
		assertNull(anonymousRead.getType());
		assertEquals(1.0, anonymousRead.get("a"));
		ASObject typedRead = (ASObject) values.get(9);
		assertEquals("com.example.Thing", typedRead.getType());
		assertEquals("x", typedRead.get("n"));
		ASObject bean = (ASObject) values.get(10);
		assertNull(bean.getType());
		assertEquals(2, bean.size());
		assertEquals("Ann", bean.get("name"));
		assertEquals(30.0, bean.get("age"));
		assertEquals("ping", read.getBody(1).getServiceName());
		assertEquals("null", read.getBody(1).getResponse());
		assertEquals(false, read.getBody(1).getValue());
	}

	/** Writes version 0, no headers and one body whose value bytes follow. */
	private static DataOutputStream startBody(ByteArrayOutputStream bytes) throws IOException {
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(1);
		out.writeUTF("t");
		out.writeUTF("/1");
		out.writeInt(-1);
		return out;
	}

	@Test
	public void referenceResolvesToEarlierObject() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = startBody(bytes);
		out.writeByte(10); // strict array, reference 0
		out.writeInt(2);
		out.writeByte(3); // anonymous object, reference 1
		out.writeUTF("self");
		out.writeByte(7);
		out.writeShort(1);
		out.writeShort(0);
		out.writeByte(9);
		out.writeByte(7);
		out.writeShort(1);
		List<?> list = (List<?>) new AMFDeserializer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())))
				.getAMFMessage().getBody(0).getValue();
		assertSame(list.get(0), list.get(1));
		assertSame(list.get(0), ((ASObject) list.get(0)).get("self"));
	}

	@Test
	public void unknownMarkerFails() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		startBody(bytes).writeByte(4);
		try {
			new AMFDeserializer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			fail("no IOException");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("4"));
		}
	}
}
