/* Stand-in for OpenAMF (org.openamf): the gateway servlet. It decodes the posted AMF0 message, answers each body with its result or an error status, and encodes the reply. Written for MyFlex from its callers; not the original code. */
package org.openamf;

import java.io.DataInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openamf.config.OpenAMFConfig;
import org.openamf.io.AMFDeserializer;

public abstract class DefaultGateway extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(DefaultGateway.class);

	public void init() throws ServletException {
		reloadConfig();
	}

	/** Each body is answered on its response URI: "/onResult" with the result, "/onStatus" with an error object. */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AMFMessage request = deserializeAMFMessage(req);
		AMFMessage reply = new AMFMessage();
		reply.setVersion(request.getVersion());
		for (AMFBody body : request.getBodies()) {
			try {
				reply.addBody(new AMFBody(body.getResponse() + "/onResult", null, invokeBody(req, body)));
			} catch (RuntimeException e) {
				log.error("Failed: " + body.getTarget(), e);
				reply.addBody(new AMFBody(body.getResponse() + "/onStatus", null, status(e)));
			}
		}
		serializeAMFMessage(resp, reply);
	}

	protected AMFMessage deserializeAMFMessage(HttpServletRequest req) throws IOException {
		return new AMFDeserializer(new DataInputStream(req.getInputStream())).getAMFMessage();
	}

	/** Returns the result of the body's service method; throws an unchecked exception when the call fails. */
	protected abstract Object invokeBody(HttpServletRequest req, AMFBody requestBody);

	protected abstract OpenAMFConfig reloadConfig();

	protected abstract void serializeAMFMessage(HttpServletResponse resp, AMFMessage message) throws IOException;

	/** The Flash Remoting error object; its type names the innermost cause. */
	private static ASObject status(Throwable e) {
		Throwable cause = e;
		while (cause.getCause() != null)
			cause = cause.getCause();
		ASObject status = new ASObject();
		status.put("level", "error");
		status.put("code", "SERVER.PROCESSING");
		status.put("description", e.getMessage());
		status.put("type", cause.getClass().getName());
		return status;
	}
}
