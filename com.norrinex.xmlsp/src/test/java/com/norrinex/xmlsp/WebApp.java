package com.norrinex.xmlsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.jdbcx.JdbcDataSource;

/**
 * The web application the tests run the framework in: the folder webapp of the test
 * resources at /app in Jetty, its WEB-INF/web.xml mapping the framework's servlets and
 * filters, and an H2 database as the DataSource java:comp/env/jdbc/test.
 */
public class WebApp {

	public static final String DS = "jdbc/test";

	static Server server;
	public static WebAppContext context;
	public static JdbcDataSource dataSource;
	public static File base;
	public static int port;

	public static synchronized void start() throws Exception {
		// Synchronized and returning once started, so only one server is made.
		if (server != null)
			return;
		// The webapp folder: two levels above WEB-INF/web.xml.
		base = new File(WebApp.class.getResource("/webapp/WEB-INF/web.xml").toURI()).getParentFile().getParentFile();
		new File(base, "WEB-INF/classes").mkdirs();
		dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps H2's in-memory database between connections; without it the data
		// goes when the last connection closes.
		dataSource.setURL("jdbc:h2:mem:xmlsp;DB_CLOSE_DELAY=-1");

		// Port 0 takes any free port; the real one is read after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// The Env and Plus configurations give the web application java:comp/env, where the
		// Resource below is bound.
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		context = new WebAppContext(base.getPath(), "/app");
		// Classes are taken from the test's loader first, so tests and web application share
		// static state such as DateTime's time zone strategy.
		context.setParentLoaderPriority(true);
		// Bound as jdbc/test, seen by the web application as java:comp/env/jdbc/test.
		new Resource(context, DS, dataSource);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Resets the EMPLOYEE table to three rows. */
	public static void resetEmployees() throws Exception {
		// Dropped and made again so every test sees IDs 1 to 3, with Carol's HIRED null.
		sql("DROP TABLE IF EXISTS EMPLOYEE",
			"CREATE TABLE EMPLOYEE (ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL, DEPT VARCHAR(10), SALARY DECIMAL(10,2), HIRED DATE)",
			"INSERT INTO EMPLOYEE VALUES (1, 'Alice', 'IT', 5000.50, DATE '2020-03-01')",
			"INSERT INTO EMPLOYEE VALUES (2, 'Bob', 'IT', 4000, DATE '2021-07-15')",
			"INSERT INTO EMPLOYEE VALUES (3, 'Carol', 'HR', 4500, NULL)");
	}

	public static void sql(String... statements) throws Exception {
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/** @return the first column of the first row, or null */
	public static Object value(String query) throws Exception {
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			java.sql.ResultSet rs = st.executeQuery(query);
			// Null both for no row and for an SQL NULL.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Runs code the way the web application's own code runs: with its class loader, so java:comp/env resolves. */
	public static <T> T inApp(Callable<T> code) throws Exception {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(context.getClassLoader());
		try {
			return code.call();
		} finally {
			// Restored in finally, also when the code throws.
			t.setContextClassLoader(old);
		}
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + port + "/app" + path;
	}

	public static String form(String name, String value) throws IOException {
		return name + "=" + URLEncoder.encode(value, "UTF-8");
	}

	/** An HTTP reply. */
	public static class Reply {
		public int status;
		public byte[] bytes;
		public HttpURLConnection connection;

		/** @return the body in the charset of its content type, else ISO-8859-1 */
		public String body() throws IOException {
			String type = connection.getContentType();
			// "charset=" is 8 characters, so the name starts at i + 8.
			int i = type == null ? -1 : type.indexOf("charset=");
			return new String(bytes, i < 0 ? "ISO-8859-1" : type.substring(i + 8).trim());
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}

		/** @return value of the cookie the reply sets, or null */
		public String cookie(String name) {
			List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
			if (cookies != null)
				for (String c : cookies)
					if (c.startsWith(name + "="))
						return c.substring(name.length() + 1, c.indexOf(';') > 0 ? c.indexOf(';') : c.length());
			return null;
		}
	}

	/**
	 * GET, or POST when body is not null; headers are name, value pairs.
	 */
	public static Reply call(String path, String body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			// Form encoding unless the caller gave a Content-Type.
			if (c.getRequestProperty("Content-Type") == null)
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply r = new Reply();
		r.connection = c;
		r.status = c.getResponseCode();
		// From status 400 on, getInputStream throws, so the error stream is read; it can be null.
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		r.bytes = bytes.toByteArray();
		return r;
	}

	/** A page of the web application: the file at the request path, written like a JSP writes, unflushed. */
	public static class PageServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			File f = new File(getServletContext().getRealPath(req.getServletPath()));
			resp.setContentType(f.getName().endsWith(".html") ? "text/html" : "text/xml");
			// ISO-8859-1 maps each byte to one character. The writer is not flushed, so filters
			// still get the whole page.
			resp.getWriter().write(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
		}
	}

	/** A protected page: tells the user and time zone the request runs with. */
	public static class EchoServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain");
			resp.getWriter().write("user=" + req.getSession().getAttribute("currentUser") + ";tz=" + DateTime.getTimeZone().getID());
		}
	}

	/** Writes the text parameter through Zipper (mode=zipper) or ZippedBuffer. */
	public static class ZipServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				String text = req.getParameter("text");
				if ("zipper".equals(req.getParameter("mode"))) {
					Zipper z = new Zipper(req, resp, getServletContext());
					// Printed twice so the output comes in more than one write.
					z.print(text);
					z.print(text);
					z.finish();
				} else {
					ZippedBuffer z = new ZippedBuffer(req, resp, getServletContext());
					z.print(text);
					z.print(text);
					z.finish();
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}
}
