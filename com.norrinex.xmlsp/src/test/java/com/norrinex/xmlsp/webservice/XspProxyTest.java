/*
 * Tests XspProxy, which turns objects into XML and back using the type metadata that JavaMetadata
 * generates from a class. The Person class covers strings, each primitive kind, SQL date and time
 * types, one- and two-level arrays, and a nested Person. The same round trip runs through proxies
 * built over a QueryDaoBase and over a JspBase. A second test checks the error messages for an
 * empty type name and an unknown one.
 */
package com.norrinex.xmlsp.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrinex.xmlsp.JspBase;
import com.norrinex.xmlsp.QueryDaoBase;

import java.io.StringReader;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The type name in the metadata is the class name with dots and the dollar sign turned into
 * underscores, as PERSON shows.
 */
public class XspProxyTest {

	/** An argument of a web service call. */
	public static class Person {
		public String name;
		public int age;
		public byte floor;
		public short room;
		public float height;
		public char initial;
		public Date born;
		public Time wakes;
		public Timestamp seen;
		public String[] tags;
		/**
		 * An array of arrays, so the round trip must handle array items that are arrays
		 * themselves.
		 */
		public String[][] teams;
		/**
		 * A nested struct of the same type; its unset fields must come back as null.
		 */
		public Person partner;
	}

	/**
	 * Person.class.getName() is com.norrinex.xmlsp.webservice.XspProxyTest$Person, which becomes
	 * this name.
	 */
	static final String PERSON = "com_norrinex_xmlsp_webservice_XspProxyTest_Person";

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void callArgumentsAndResultsAreMarshalledByTheirMetadata() throws Exception {
		// The metadata is checked as text first and then parsed for the proxies; wakes, a
		// java.sql.Time, is declared as type time.
		String metadata = new JavaMetadata().generateMetadata(Person.class);
		assertTrue(metadata, metadata.contains("<TYPE NAME=\"" + PERSON + "\" KIND=\"STRUCT\" JAVACLASS=\"" + Person.class.getName() + "\">"));
		assertTrue(metadata, metadata.contains("<FIELD NAME=\"wakes\" TYPE=\"time\"/>"));
		assertTrue(metadata, metadata.contains("KIND=\"ARRAY\" ITEMTYPE=\"String\" JAVACLASS=\"[Ljava.lang.String;\" ITEMJAVACLASS=\"java.lang.String\"/>"));

		Person p = new Person();
		p.name = "Ann";
		p.age = 41;
		p.born = Date.valueOf("1983-05-17");
		p.wakes = Time.valueOf("06:45:00");
		p.seen = Timestamp.valueOf("2024-02-27 10:30:05");
		p.tags = new String[] {"red", "blue"};
		p.floor = 3;
		p.room = 301;
		p.height = 1.75f;
		p.initial = 'A';
		p.teams = new String[][] {{"red", "blue"}, {"green"}};
		p.partner = new Person();
		p.partner.name = "Bob";

		// One proxy is built over each base class, and the loop expects both to marshal and
		// unmarshal in the same way.
		XspProxy[] proxies = {
			new XspProxy(parse(metadata), new QueryDaoBase() {}),
			new XspProxy(parse(metadata), new JspBase() {
				public void _jspService(HttpServletRequest request, HttpServletResponse response) {}
			})};
		for (XspProxy proxy : proxies) {
			// marshal returns the fields' elements without a wrapper, so they are wrapped in a
			// Person element before unmarshal.
			String xml = proxy.marshal(p, PERSON);
			// The timestamp is written with a T between date and time, while Date and Time keep
			// their own forms.
			for (String field : new String[] {"<name>Ann</name>", "<age>41</age>", "<born>1983-05-17</born>", "<wakes>06:45:00</wakes>",
					"<seen>2024-02-27T10:30:05</seen>", "<tags><ITEM INDEX=\"0\">red</ITEM><ITEM INDEX=\"1\">blue</ITEM></tags>"})
				assertTrue(xml, xml.contains(field));

			Person q = (Person) proxy.unmarshal(parse("<Person>" + xml + "</Person>").getDocumentElement(), PERSON);
			assertEquals(p.name, q.name);
			assertEquals(p.age, q.age);
			assertEquals(p.born, q.born);
			assertEquals(p.wakes, q.wakes);
			assertEquals(p.seen, q.seen);
			assertArrayEquals(p.tags, q.tags);
			assertEquals(p.floor, q.floor);
			assertEquals(p.room, q.room);
			// A delta of zero demands exactly the same float after the round trip.
			assertEquals(p.height, q.height, 0);
			assertEquals(p.initial, q.initial);
			assertArrayEquals(p.teams, q.teams);
			assertEquals("Bob", q.partner.name);
			assertEquals(null, q.partner.born);
			assertEquals(null, q.partner.seen);
		}
	}

	@Test
	public void unknownTypesAreRefused() throws Exception {
		XspProxy proxy = new XspProxy(parse(new JavaMetadata().generateMetadata(Person.class)), new QueryDaoBase() {});
		for (String type : new String[] {"", "Animal"}) {
			try {
				// A new String instance is passed, so the type is looked up by its content and not
				// by the identity of a literal.
				proxy.marshal(new Person(), new String(type));
				fail("marshalled as " + type);
			} catch (Exception e) {
				// An empty name gives "Invalid type parameter", while an unknown one is quoted in
				// the "type not found" message.
				assertTrue(e.getMessage(), e.getMessage().startsWith(type.isEmpty() ? "Invalid type parameter" : "\"Animal\" type not found"));
			}
		}
	}
}
