/*
 * Fetches pages of the embedded web application over HTTP and compares each whole reply with the
 * expected translated text. The pages are an XSL string table, HTML with _translateExp attributes
 * and a script block, an XMLCONTROL document, and menu and tree XML. Because the full bodies are
 * compared, any change in spacing, escaping or order fails a check.
 */
package com.norrinex.xmlsp;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application's pages through the four localization filters of its web.xml.
 */
public class LocalizationFilterTest {

	/**
	 * WebApp.start returns at once when the server is already running, so every test class shares
	 * one server.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/**
	 * Fails unless the status is 200. The body is decoded with the charset of the reply's content
	 * type, or ISO-8859-1 when there is none.
	 */
	static String page(String path) throws Exception {
		WebApp.Reply r = WebApp.call(path, null);
		assertEquals(200, r.status);
		return r.body();
	}

	@Test
	public void xslStringTableIsTranslated() throws Exception {
		WebApp.Reply r = WebApp.call("/xsl/page.xsl", null);
		// Spaces are removed and the case is lowered, so a header such as "text/xml;
		// charset=ISO-8859-1" compares equal.
		assertEquals("text/xml;charset=iso-8859-1", r.header("Content-Type").replace(" ", "").toLowerCase());
		// Translated values come back XML-escaped: & becomes &amp; and < becomes &lt;. The
		// existing select attribute is kept, and the é matches only if the reply was decoded as
		// ISO-8859-1.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
				+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
				+ "<!-- Translated String Table Start +-->\n"
				+ "<xsl:variable name=\"title\">Pr\u00e9nom &amp; &lt;nom&gt;</xsl:variable>\n"
				+ "<xsl:variable name=\"hint\" select=\"'x'\">Keep &amp; show</xsl:variable>\n"
				+ "<!-- Translated String Table End +-->\n"
				+ "<xsl:template match=\"/\"><h1><xsl:value-of select=\"$title\"/></h1></xsl:template>\n"
				+ "</xsl:stylesheet>\n", r.body());
	}

	@Test
	public void htmlAttributesBodiesAndScriptStringsAreTranslated() throws Exception {
		// value and title are replaced as their attr: keys say, while the body key missing has no
		// translation and keeps Stays. Quotes inside an attribute become &quot;, and translated
		// script strings are appended as assignments with their inner quotes backslash-escaped.
		assertEquals("<html><body>\n"
				+ "<input type=\"button\" value=\"Enregistrer\" _translateExp=\"attr:value:save\"/>\n"
				+ "<span title=\"Aide &quot;rapide&quot;\" _translateExp=\"attr:title:hint;body:label\">\u00c9tiquette &amp; &lt;co&gt;</span>\n"
				+ "<b _translateExp=\"body:missing\">Stays</b>\n"
				+ "<script>\n"
				+ "\nvar msgDone=\"Done\";\nvar msgOther=\"Other\";\n\r\nmsgDone=\"Termin\u00e9 \\\"ok\\\"\";\n"
				+ "</script>\n"
				+ "</body></html>\n", page("/tab/page.html"));
	}

	@Test
	public void xmlControlHtmlAndStringTableAreTranslated() throws Exception {
		// The markup inside HTML is escaped text, and its translation stays escaped. A string
		// table entry with no translation, such as other, keeps its text.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><XMLCONTROL>\n<PRESENTATION>\n"
				+ "<HTML>&lt;span _translateExp=\"body:caption\"&gt;L\u00e9gende&lt;/span&gt;</HTML>\n"
				+ "<DICTIONARIES>\n"
				+ "<DICTIONARY TYPE=\"stringTable\"><ENTRY NAME=\"other\">Other</ENTRY><ENTRY NAME=\"greeting\">Bonjour</ENTRY></DICTIONARY>\n"
				// other kinds of dictionary are left out
				+ "\n</DICTIONARIES>\n</PRESENTATION>\n</XMLCONTROL>", page("/control/form.xml"));
	}

	@Test
	public void menuLabelsComeFromTheResourceBundle() throws Exception {
		// Items with a sid take their label from the bundle; the item without a sid keeps Plain.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><MENU>\n"
				+ "<item sid=\"file\"><label>Fichier</label>\n"
				+ "<item sid=\"open\"><label>Ouvrir</label></item>\n"
				+ "<item><label>Plain</label></item>\n"
				+ "</item>\n</MENU>", page("/menu/menu.xml"));
		// the ENCODING attribute names the encoding of the translated tree
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><TREE ENCODING=\"ISO-8859-1\" ID=\"t1\">"
				+ "<item sid=\"open\"><label>Ouvrir</label></item></TREE>", page("/menu/tree.xml"));
	}
}
