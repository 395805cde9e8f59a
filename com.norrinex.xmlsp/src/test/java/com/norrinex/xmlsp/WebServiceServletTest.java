/*
 * Sends context XML naming a service point class and a function to /ws and checks the XML replies.
 * The dao classes are compiled by the application into WEB-INF/classes/dao. setUp deletes classes
 * left from earlier runs, so the first call must compile, and sets javac.classpath so the compile
 * can see the framework and the servlet API. Results come inside RESULT. An empty service point
 * gives WEBSERVICE_PROTOCOL_ERROR, and compile or loading failures give an ERROR element holding
 * the message as CDATA.
 */
package com.norrinex.xmlsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

public class WebServiceServletTest {

	@BeforeClass
	public static void setUp() throws Exception {
		WebApp.start();
		// Gives Alice and Bob in IT and Carol in HR, which the department queries below expect.
		WebApp.resetEmployees();
		// the DAO is compiled by the test run itself
		File compiled = new File(WebApp.base, "WEB-INF/classes/dao");
		// Deletes only the files directly inside the dao folder.
		if (compiled.exists())
			for (File f : compiled.listFiles())
				f.delete();
		// what a web application's xmlsp.properties names: the framework and the servlet API
		XmlspProperties.getInstance().setProperty("javac.classpath",
				location(IQueryDao.class) + File.pathSeparator + location(HttpServletRequest.class));
	}

	/**
	 * Path of the jar or class folder the class was loaded from, joined with the path separator in
	 * setUp.
	 */
	static String location(Class cls) throws Exception {
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * more is appended after FUNCTION and carries the function's parameters, such as DEPT.
	 */
	static String context(String servicePoint, String function, String more) {
		return "<context><SERVICEPOINT>" + servicePoint + "</SERVICEPOINT><FUNCTION>" + function + "</FUNCTION>" + more + "</context>";
	}

	/** @return the text of the XML document */
	static String text(String xml) throws Exception {
		// getTextContent joins all text under the root, so the message reads whole even when it
		// spans several CDATA sections.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent();
	}

	@Test
	public void postedContextRunsTheDaoCompiledFromTheJavaFolder() throws Exception {
		// DEPT IT selects only Alice and Bob; the reply is declared and decoded as utf-8.
		WebApp.Reply r = WebApp.call("/ws", WebApp.form("contextXML", context("dao.EmployeeDao", "getEmployees", "<DEPT>IT</DEPT>")));
		assertEquals("text/xml;charset=utf-8", r.header("Content-Type").replace(" ", ""));
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?><RESULT>"
				+ "<EMPLOYEES xmlns:dt=\"urn:schemas-microsoft-com:datatypes\">"
				+ "<row row=\"1\"><ID dt:dt=\"int\">1</ID><NAME dt:dt=\"string\">Alice</NAME></row>"
				+ "<row row=\"2\"><ID dt:dt=\"int\">2</ID><NAME dt:dt=\"string\">Bob</NAME></row>"
				+ "</EMPLOYEES></RESULT>", r.body());
		// The compiled class is written under WEB-INF/classes.
		assertTrue(new File(WebApp.base, "WEB-INF/classes/dao/EmployeeDao.class").exists());
	}

	@Test
	public void contextFromTheBodyAndFailuresAnswerInXml() throws Exception {
		// the context may come as the request body
		String body = WebApp.call("/ws", context("dao.EmployeeDao", "getEmployees", "<DEPT>HR</DEPT>"),
				"Content-Type", "text/xml").body();
		assertTrue(body, body.contains("<NAME dt:dt=\"string\">Carol</NAME>"));

		// An empty SERVICEPOINT is answered with the protocol error element instead of a result.
		body = WebApp.call("/ws", WebApp.form("contextXML", context("", "getEmployees", ""))).body();
		assertTrue(body, body.endsWith("<RESULT><WEBSERVICE_PROTOCOL_ERROR/></RESULT>"));

		body = WebApp.call("/ws", WebApp.form("contextXML", context("dao.Broken", "_test", ""))).body();
		// A source that does not compile answers with its error text, naming Broken.java and the
		// cause, inside CDATA.
		assertTrue(body, body.contains("<RESULT><ERROR><![CDATA[") && body.contains("Broken.java") && body.contains("incompatible types"));

		// compiler output that quotes a line with "]]>" stays text of the ERROR element
		body = WebApp.call("/ws", WebApp.form("contextXML", context("dao.Matrix", "_test", ""))).body();
		// Error text that quotes ]]> cannot sit in one CDATA section, so the parsed text must give
		// the quoted line back unchanged.
		assertTrue(body, text(body).contains("return cells[row[0]]> 0;"));

		body = WebApp.call("/ws", WebApp.form("contextXML", context("dao.Missing", "find", ""))).body();
		assertTrue(body, body.contains("<ERROR><![CDATA[com.norrinex.xmlsp.QueryDaoException: Failed calling WebMethod find@dao.Missing"));
		// Each nested cause is appended after "; nested exception is ", down to the
		// ClassNotFoundException.
		assertEquals("com.norrinex.xmlsp.QueryDaoException: Failed calling WebMethod find@dao.Missing; nested exception is "
				+ "com.norrinex.xmlsp.BeanFactoryException: Failed creating dao.Missing; nested exception is "
				+ "java.lang.ClassNotFoundException: Source-destination or classpath for dynamic class dao.Missing can not be found. "
				+ "Please check XspStudio studio.config.xml or xmlsp.properties.", text(body));
	}
}
