/*
 * Runs HttpUtil against a real AMF gateway: an embedded Jetty server on a free port hosts the
 * OpenAMF DfxGateway servlet, configured to expose Orders as the service shop.Orders. The server
 * starts once for the class and stops after the last test. Each test sends requests to url, which
 * startGateway fills in, and checks the returned AMF bodies or the connection outcome.
 */
package com.zaldetia.myflex.misc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openamf.AMFBody;
import org.openamf.ASObject;
import org.openamf.DfxGateway;

public class HttpUtilTest {

	/**
	 * A class rule keeps the folder for the whole class, because it is the web application root
	 * the servlet reads its configuration from.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Server server;
	private static String url;

	/** The remoting service of the test. */
	public static class Orders {
		/**
		 * For item pen at 1.5 and count 3 it returns "3 x pen = 4.5". A negative count throws,
		 * which the gateway answers with an onStatus body.
		 */
		public String total(Item item, int count) {
			if (count < 0)
				throw new IllegalArgumentException("negative count");
			return count + " x " + item.getName() + " = " + count * item.getPrice();
		}
	}

	public static class Item {
		private String name;
		private double price;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public double getPrice() {
			return price;
		}
		public void setPrice(double price) {
			this.price = price;
		}
	}

	@BeforeClass
	public static void startGateway() throws Exception {
		File webInf = tmp.newFolder("WEB-INF");
		// The config file goes under WEB-INF, and OPENAMF_CONFIG names it relative to the resource
		// base set just below.
		Files.write(new File(webInf, "openamf-config.xml").toPath(), ("<openamf-config><service name=\"shop.Orders\" class=\""
				+ Orders.class.getName() + "\"/></openamf-config>").getBytes("UTF-8"));
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(tmp.getRoot().getPath());
		ServletHolder gateway = context.addServlet(DfxGateway.class, "/gateway");
		gateway.setInitParameter("OPENAMF_CONFIG", "/WEB-INF/openamf-config.xml");
		// Port 0 lets the system pick a free port. The real port can be read from the first
		// connector only after start.
		server = new Server(0);
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/gateway";
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		server.stop();
	}

	@Test
	public void isServerStartedTellsARunningGatewayFromAClosedPort() throws Exception {
		assertTrue(HttpUtil.isServerStarted(url));
		// Binding a socket and closing it again yields a port that probably has no listener, so
		// isServerStarted must report false for it.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		assertFalse(HttpUtil.isServerStarted("http://localhost:" + socket.getLocalPort() + "/gateway"));
	}

	@Test
	public void sendRequestReturnsTheServiceResult() throws Exception {
		Item item = new Item();
		item.setName("pen");
		item.setPrice(1.5);
		AMFBody body = HttpUtil.sendRequest(url, "shop.Orders", "total", new Object[] { item, 3 }).getBody(0);
		assertEquals("/1/onResult", body.getTarget());
		assertEquals("3 x pen = 4.5", body.getValue());
	}

	@Test
	public void sendRequestReturnsErrorsAndFailsOnHttpErrors() throws Exception {
		AMFBody body = HttpUtil.sendRequest(url, "shop.Orders", "total", new Object[] { new Item(), -1 }).getBody(0);
		assertEquals("/1/onStatus", body.getTarget());
		assertTrue(((ASObject) body.getValue()).get("description").toString().contains("negative count"));
		// No servlet is mapped under /gateway/missing, so the request gets an HTTP 4xx status. The
		// prefix "Bad error code: 40" accepts any status from 400 to 409.
		try {
			HttpUtil.sendRequest(url + "/missing", "shop.Orders", "total", null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Bad error code: 40"));
		}
	}
}
