/*
 * Probes whether an HTTP endpoint accepts TCP connections, and makes remote calls by posting an
 * AMF-encoded message and decoding the AMF reply. sendRequest translates the Java arguments to
 * ActionScript values and wraps them in a single-body message. It serializes that message to a
 * byte array, posts it with HttpClient and deserializes the response bytes. No state is kept
 * between calls.
 */
package com.zaldetia.myflex.misc.http;

import com.carbonfive.flash.ASTranslator;
import com.carbonfive.flash.ASTranslatorFactory;
import com.zaldetia.myflex.misc.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.openamf.AMFBody;
import org.openamf.AMFMessage;
import org.openamf.io.AMFDeserializer;
import org.openamf.io.AMFSerializer;

public class HttpUtil {
	
	/**
	 * Only checks that a TCP connection to the URL's host and port can be opened. A URL without a
	 * port is probed on 80 whatever its scheme, and any exception, from a malformed URL or a
	 * refused connection, yields false.
	 */
	public static boolean isServerStarted(String checkedUrl) {

		Socket soc = null;
		try {
			URL url = new URL(checkedUrl);
			int port = url.getPort(); 
			soc = new Socket(url.getHost(), (port == -1) ? 80 : port); 
		} catch (Exception e) {
			return false;
		} finally {
			Util.close(soc);
		}

		return true;
	}

	public static boolean isServerReload(String checkedUrl) {
		return true;
	}
	
	public static AMFMessage sendRequest(String url, String service, String method, Object[] args) throws Exception {
	    // A null args array becomes an empty argument list instead of failing.
	    Object[] asArgs = new Object[(args == null) ? 0 : args.length];
	    
	    ASTranslator translator = ASTranslatorFactory.getInstance().getASTranslator();
	    for(int i = 0; i < asArgs.length; i++) {
	        asArgs[i] = translator.toActionScript(args[i]);
	    }

	    // The target is addressed as service and method joined by a dot, so service "Users" with
	    // method "find" gives "Users.find".
	    AMFBody body = new AMFBody(service + "." + method, "/1", asArgs, (byte) 0x0A);
		AMFMessage requestMessage = new AMFMessage();
		requestMessage.setVersion(0);
		requestMessage.addBody(body);
		
		ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
		
		DataOutputStream outputStream = new DataOutputStream(baOutputStream);
		AMFSerializer serializer = new AMFSerializer(outputStream);
		serializer.serializeMessage(requestMessage);

		PostMethod post = new PostMethod(url);
		post.setRequestEntity(new ByteArrayRequestEntity(baOutputStream.toByteArray(), "application/x-amf"));

		try {
			// Any status other than 200, including redirects, is reported as a RuntimeException
			// that carries the code.
			int result = new HttpClient().executeMethod(post);	

			if (result != HttpStatus.SC_OK)  // Bad HTTP error code
				throw new RuntimeException("Bad error code: " + result);

			DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(post.getResponseBody()));
			AMFDeserializer deserializer = new AMFDeserializer(inputStream);
			return deserializer.getAMFMessage();
		} finally {
			//      release any connection resources used by the method
			post.releaseConnection();
		}
	}
	
}
