/*
 * Checks that the /zip servlet of the test web application answers in two modes, gzip through
 * Zipper and plain through ZippedBuffer. Each test asks for one mode, and the shared helper first
 * checks the status and that Content-Length matches the bytes received. The client then reads the
 * body and expects the text twice.
 */
package com.norrinex.xmlsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A servlet of the web application writes through Zipper and ZippedBuffer; the client reads it back.
 */
public class ZipperTest {

	/**
	 * Holds non-ASCII letters, so a wrong character encoding on either side makes the comparison
	 * fail.
	 */
	static final String TEXT = "<greeting>Gr\u00fc\u00dfe aus K\u00f6ln</greeting>";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/**
	 * The text is URL-encoded in UTF-8, so the non-ASCII letters reach the servlet as query
	 * parameters.
	 */
	static WebApp.Reply get(String mode) throws Exception {
		WebApp.Reply r = WebApp.call("/zip?mode=" + mode + "&text=" + URLEncoder.encode(TEXT, "UTF-8"), null);
		assertEquals(200, r.status);
		assertEquals(r.bytes.length, Integer.parseInt(r.header("Content-Length")));
		return r;
	}

	@Test
	public void zipperSendsGzipTheClientUnpacks() throws Exception {
		WebApp.Reply r = get("zipper");
		assertEquals("gzip", r.header("Content-Encoding"));
		byte[] text = new GZIPInputStream(new ByteArrayInputStream(r.bytes)).readAllBytes();
		// The bytes are decoded with the platform default charset, so this passes only if they
		// were written in that charset.
		assertEquals(TEXT + TEXT, new String(text, Charset.defaultCharset()));
	}

	@Test
	public void zippedBufferSendsTheTextItself() throws Exception {
		WebApp.Reply r = get("buffer");
		// A missing Content-Encoding header shows the body is sent as it is, not compressed.
		assertNull(r.header("Content-Encoding"));
		assertEquals(TEXT + TEXT, new String(r.bytes, Charset.defaultCharset()));
	}
}
