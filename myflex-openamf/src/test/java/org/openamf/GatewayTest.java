/*
 * End-to-end tests of the AMF gateway over HTTP. They call TestService and services loaded on
 * demand and check that each body gets an onResult or onStatus reply and that arguments are
 * converted to pick a matching overload. They also check that returned beans come back typed when
 * mapped and untyped otherwise. A second gateway at /rules reads its configuration from
 * init-params. The result and status helpers assert the reply kind before handing back the value.
 * The last test runs DfxGatewayTest.main in a separate JVM on a captured request and checks its
 * exit code.
 */
package org.openamf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openamf.config.OpenAMFConfig;

public class GatewayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Object result(AMFBody body) {
		// Using the body as the assertion message shows the whole reply when a result was expected
		// but a status came back.
		assertTrue(body + "", body.getTarget().endsWith("/onResult"));
		return body.getValue();
	}

	static ASObject status(AMFBody body) {
		assertTrue(body + "", body.getTarget().endsWith("/onStatus"));
		// Every status reply checked here must carry level "error".
		assertEquals("error", ((ASObject) body.getValue()).get("level"));
		return (ASObject) body.getValue();
	}

	static AMFMessage post(String path, Object... targetsAndArgs) throws Exception {
		// Sends all targets in one message. Bodies are numbered /1, /2 and so on by
		// WebApp.request, and replies are matched by those numbers.
		return WebApp.post((HttpURLConnection) new URL(WebApp.url(path)).openConnection(), WebApp.request(targetsAndArgs));
	}

	@Test
	public void answersEachBodyWithResultOrError() throws Exception {
		// Three bodies, namely a valid call, an unknown target and a throwing call, are answered
		// in order with /1/onResult, /2/onStatus and /3/onStatus.
		AMFMessage reply = post("/gateway", "org.openamf.TestService.hire", new Object[] { "Ann", 41.0 },
				"no.Such.call", new Object[0], "org.openamf.TestService.fail", new Object[] { "boom" });

		AMFBody hired = reply.getBody(0);
		assertEquals("/1/onResult", hired.getTarget());
		ASObject person = (ASObject) hired.getValue();
		assertEquals("org.openamf.TestService$Person", person.getType());
		// The reply must have exactly these keys, with no class entry and no extra properties.
		assertEquals(new HashSet<String>(Arrays.asList("name", "age")), person.keySet());
		assertEquals("Ann", person.get("name"));
		// The int age 41 comes back as the number 41.0.
		assertEquals(41.0, person.get("age"));
		assertEquals("/2/onStatus", reply.getBody(1).getTarget());
		// The thrown exception's class name is reported as the status type.
		assertEquals("java.lang.IllegalStateException", status(reply.getBody(2)).get("type"));
	}

	@Test
	public void failedCallsNameTheirCause() throws Exception {
		assertTrue(status(WebApp.call("no.Such.call")).get("description").toString().contains("no.Such"));
		assertTrue(status(WebApp.call("org.openamf.TestService.nothing")).get("description").toString().contains("No method"));
		// describe has no overload for zero arguments, and "abc" cannot be parsed as a number, so
		// both fail with "No method".
		assertTrue(status(WebApp.call("org.openamf.TestService.describe")).get("description").toString().contains("No method"));
		assertTrue(status(WebApp.call("org.openamf.TestService.describe", "abc")).get("description").toString().contains("No method"));
		ASObject thrown = status(WebApp.call("org.openamf.TestService.fail", "boom"));
		assertTrue(thrown.get("description").toString().contains("boom"));
		// Exceptions thrown by the service are reported with the code SERVER.PROCESSING.
		assertEquals("SERVER.PROCESSING", thrown.get("code"));
	}

	@Test
	public void convertsArgumentsToTheMatchingMethod() throws Exception {
		ASObject point = new ASObject("org.openamf.TestService$Point");
		point.put("x", 1.0);
		point.put("y", 2.0);
		// A typed object with x and y picks describe(Point).
		assertEquals("point 1,2", result(WebApp.call("org.openamf.TestService.describe", point)));
		assertEquals("long 7", result(WebApp.call("org.openamf.TestService.describe", 7.0)));
		// The padded string " 8" is trimmed and parsed, which picks describe(long).
		assertEquals("long 8", result(WebApp.call("org.openamf.TestService.describe", " 8")));
		// The 1 travels as an AMF number, so the list prints it back as 1.0.
		assertEquals("list [1.0, b]", result(WebApp.call("org.openamf.TestService.describe", Arrays.asList(1, "b"))));
	}

	@Test
	public void typesMappedBeansAndLeavesOthersAnonymous() throws Exception {
		ASObject point = (ASObject) result(WebApp.call("org.openamf.TestService.point", 3, 4));
		// Point is mapped to the alias geo.Point, so the reply carries that type, and x = 3 comes
		// back as 3.0.
		assertEquals("geo.Point", point.getType());
		assertEquals(3.0, point.get("x"));
		ASObject entry = (ASObject) result(WebApp.call("org.openamf.TestService.entry", "k", 5));
		// Map.Entry has no mapping, so the object stays anonymous with a null type.
		assertNull(entry.getType());
		assertEquals("k", entry.get("key"));
		assertEquals(5.0, entry.get("value"));
	}

	@Test
	public void loadsAServiceFromItsOwnFileOnFirstCall() throws Exception {
		// hot.Greeter is absent from the configuration before the call and present after it.
		assertNull(OpenAMFConfig.getInstance().getServiceConfig("hot.Greeter"));
		assertEquals("long 5", result(WebApp.call("hot.Greeter.describe", 5)));
		assertNotNull(OpenAMFConfig.getInstance().getServiceConfig("hot.Greeter"));
	}

	@Test
	public void flexContextGivesTheCallsRequestAndResponse() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url("/gateway")).openConnection();
		c.setRequestProperty("X-Caller", "Flash");
		// greet takes no arguments, so the body value is null. X-Caller is read from the request
		// and X-Greeted is written to the response.
		assertEquals("Hello Flash", result(WebApp.post(c, WebApp.request("org.openamf.TestService.greet", null)).getBody(0)));
		assertEquals("yes", c.getHeaderField("X-Greeted"));
	}

	@Test
	public void readsTheListedConfigsAndServiceFilesUnderTheConfigRoot() throws Exception {
		// rules.One and rules.Two come from the two files listed in OPENAMF_CONFIG, hot.Cold is
		// found under the config root, and hot.Lost must end in a status.
		AMFMessage reply = post("/rules/gateway", "rules.One.describe", new Object[] { 1 }, "rules.Two.describe", new Object[] { 2 },
				"hot.Cold.describe", new Object[] { 3 }, "hot.Lost.describe", new Object[] { 4 });
		assertEquals("long 1", result(reply.getBody(0)));
		assertEquals("long 2", result(reply.getBody(1)));
		assertEquals("long 3", result(reply.getBody(2)));
		status(reply.getBody(3));
	}

	@Test
	public void developerMainDecodesACapturedRequest() throws Exception {
		byte[] captured = WebApp.request("com.lorrarix.remoting.openamf.BatchGateway.execute",
				new Object[] { Arrays.asList(new ASObject(), "x", 1.5, null) }, "org.openamf.TestService.point", new Object[] { 3, 4 });
		assertEquals(0, runMain(captured));
		// The same bytes cut short by 3 must make main exit with a non-zero code.
		assertNotEquals(0, runMain(Arrays.copyOf(captured, captured.length - 3)));
	}

	/** Runs DfxGatewayTest.main in a JVM whose working folder holds the file it reads. */
	private int runMain(byte[] file) throws Exception {
		File dir = tmp.newFolder();
		// The file is written under the name main reads, inside the folder that becomes the child
		// process's working directory.
		Files.write(new File(dir, "C:\\openamf.msg").toPath(), file);
		List<String> command = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), DfxGatewayTest.class.getName());
		// inheritIO lets the child's output appear with the test's output, and waitFor returns the
		// child's exit code.
		return new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor();
	}
}
