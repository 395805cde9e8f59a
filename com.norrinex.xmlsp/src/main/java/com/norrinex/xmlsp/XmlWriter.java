package com.norrinex.xmlsp;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

/**
 * Writes XML to a Writer element by element. Elements are closed in the
 * reverse order they were started, so endElement() needs no name.
 * The XML declaration is written before the first output unless
 * omitXmlDeclaration is set.
 */
public class XmlWriter {

	public boolean omitXmlDeclaration = false;
	/** encoding named in the XML declaration, may be null */
	public String xmlEncoding = null;

	private Writer out;
	private Stack elements = new Stack();
	/**
	 * True from startElement until the next output, so an element with no content closes as "/>".
	 */
	private boolean startTagOpen = false;
	private boolean declarationWritten = false;

	public XmlWriter(Writer out) {
		this.out = out;
	}

	/**
	 * Resets the state so another document can be written; the declaration is then written again.
	 */
	public void startDocument() {
		elements.clear();
		startTagOpen = false;
		declarationWritten = false;
	}

	/**
	 * Closes the elements still open and flushes the writer.
	 */
	public void endDocument() throws IOException {
		while (!elements.isEmpty()) {
			endElement();
		}
		out.flush();
	}

	public void startElement(String qName) throws IOException {
		prepare();
		out.write('<');
		out.write(qName);
		elements.push(qName);
		startTagOpen = true;
	}

	/**
	 * Valid only straight after startElement, while the start tag is still open.
	 */
	public void attribute(String name, String value) throws IOException {
		out.write(' ');
		out.write(name);
		out.write("=\"");
		write(value, true);
		out.write('"');
	}

	public void characters(char[] ch, int start, int length) throws IOException {
		characters(new String(ch, start, length));
	}

	public void characters(String s) throws IOException {
		prepare();
		write(s, false);
	}

	/**
	 * Popping with no open element throws EmptyStackException. Example: start "a", end gives
	 * "<a/>"; start "a", characters "x", end gives "<a>x</a>".
	 */
	public void endElement() throws IOException {
		String qName = (String) elements.pop();
		if (startTagOpen) {
			out.write("/>");
			startTagOpen = false;
		} else {
			out.write("</" + qName + ">");
		}
	}

	// writes the declaration or ends the open start tag before new output
	private void prepare() throws IOException {
		// The flag is set even when the declaration is omitted, so a later call cannot write it.
		if (!declarationWritten) {
			declarationWritten = true;
			if (!omitXmlDeclaration) {
				out.write("<?xml version=\"1.0\""
						+ (xmlEncoding != null ? " encoding=\"" + xmlEncoding + "\"" : "") + "?>");
			}
		}
		if (startTagOpen) {
			out.write('>');
			startTagOpen = false;
		}
	}

	/**
	 * Null writes nothing. A double quote is escaped only in attribute values, which are always
	 * double-quoted.
	 */
	private void write(String s, boolean attribute) throws IOException {
		if (s == null)
			return;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&':
					out.write("&amp;");
					break;
				case '<':
					out.write("&lt;");
					break;
				case '>':
					out.write("&gt;");
					break;
				case '"':
					out.write(attribute ? "&quot;" : "\"");
					break;
				default:
					out.write(c);
			}
		}
	}
}
