/*
 * Starts one embedded Jetty server the first time url is called and reuses it for every later test
 * in the JVM. db opens plain H2 connections to the same in-memory database that the web
 * application's pooled DataSource uses. request, post and call build AMF0 messages, send them and
 * decode the replies. Tests call url before db, since url creates the employee table.
 */
package org.openamf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.plus.jndi.Transaction;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.openamf.io.AMFDeserializer;
import org.openamf.io.AMFSerializer;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.jdbc.PoolingDataSource;

/**
 * One Jetty for the tests: the module's web application (src/main/webapp, web.xml as shipped,
 * with the test services of src/test/webapp) at /, its DataSource jdbc/composition on H2 and
 * java:comp/UserTransaction from Bitronix; and at /rules a DfxGateway with init-params of the tests.
 */
public final class WebApp {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
	 * table survives between separate db connections.
	 */
	public static final String DB = "jdbc:h2:mem:composition;DB_CLOSE_DELAY=-1";

	/**
	 * Null until the server has started, then the scheme, host and port of the server.
	 */
	private static String base;

	/**
	 * Synchronized so that concurrent first calls start only one server and create the table only
	 * once.
	 */
	public static synchronized String url(String path) throws Exception {
		if (base == null) {
			try (Connection c = db()) {
				c.createStatement().execute("create table employee (emp_id int primary key, first_name varchar(40), last_name varchar(40))");
			}
			// This configuration is set before getTransactionManager below starts the transaction
			// manager.
			TransactionManagerServices.getConfiguration().setServerId("openamf-test").setJournal("null").setDisableJmx(true);
			PoolingDataSource ds = new PoolingDataSource();
			ds.setUniqueName("composition");
			ds.setClassName("org.h2.jdbcx.JdbcDataSource");
			ds.setMaxPoolSize(4);
			// Allowing local transactions lets code use pooled connections outside a JTA
			// transaction.
			ds.setAllowLocalTransactions(true);
			ds.getDriverProperties().setProperty("URL", DB);
			ds.init();

			// Port 0 asks for any free port, and the actual port is read after start.
			Server server = new Server(0);
			// Adding the env and plus configurations gives the web application its java:comp/env
			// entries.
			Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
					"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
			// Binds the Bitronix transaction manager as java:comp/UserTransaction.
			new Transaction(TransactionManagerServices.getTransactionManager());
			// A path in src/main/webapp is found before the same path in src/test/webapp.
			ResourceCollection files = new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" });
			WebAppContext app = new WebAppContext();
			app.setContextPath("/");
			app.setBaseResource(files);
			app.setParentLoaderPriority(true);
			// Binds the pool under jdbc/composition for the web application, so EmployeeDAO can
			// look it up as java:comp/env/jdbc/composition.
			new Resource(app, "jdbc/composition", ds);
			ServletContextHandler rules = new ServletContextHandler();
			rules.setContextPath("/rules");
			rules.setBaseResource(files);
			ServletHolder gateway = rules.addServlet(DfxGateway.class, "/gateway");
			// The separators, line break, spaces and trailing comma in this list are deliberate.
			// GatewayTest expects both files to be read anyway.
			gateway.setInitParameter("OPENAMF_CONFIG", " /WEB-INF/rules/one.xml;\r\n/WEB-INF/rules/two.xml ,");
			gateway.setInitParameter("OPENAMF_CONFIG_ROOT", "/WEB-INF/rules");
			gateway.setInitParameter("OPENAMF_DYNAMIC_SERVICES", "TRUE");
			server.setHandler(new ContextHandlerCollection(app, rules));
			server.start();
			// The port can only be read after start, because port 0 picks it at bind time.
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return base + path;
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection(DB);
	}

	/** An AMF0 request message with one body per target, arguments in an array. */
	public static byte[] request(Object... targetsAndArgs) throws IOException {
		AMFMessage message = new AMFMessage();
		for (int i = 0; i < targetsAndArgs.length; i += 2)
			message.addBody(new AMFBody((String) targetsAndArgs[i], "/" + (i / 2 + 1), targetsAndArgs[i + 1]));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new AMFSerializer(new DataOutputStream(bytes)).serializeMessage(message);
		return bytes.toByteArray();
	}

	/** Posts the request on the open connection and decodes the reply. */
	public static AMFMessage post(HttpURLConnection c, byte[] request) throws IOException {
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-amf");
		try (OutputStream out = c.getOutputStream()) {
			out.write(request);
		}
		// Any status other than 200 throws, so service failures are expected to arrive as onStatus
		// bodies inside a 200 reply.
		if (c.getResponseCode() != 200)
			throw new IOException("HTTP " + c.getResponseCode());
		return new AMFDeserializer(new DataInputStream(c.getInputStream())).getAMFMessage();
	}

	/** Calls target with the arguments through the web application's gateway; the reply's body. */
	public static AMFBody call(String target, Object... args) throws Exception {
		// The argument array becomes the single body's value, so the reply's body 0 answers it.
		return post((HttpURLConnection) new URL(url("/gateway")).openConnection(), request(target, args)).getBody(0);
	}
}
