/*
 * Calls a method on a named destination by wrapping the destination, the method and its parameters
 * into an AMF body and handing it to the DfxGateway bound to the current thread.
 */
package com.lorrarix.remoting.openamf;

import com.lorrarix.remoting.BatchGatewayBase;
import com.lorrarix.remoting.IDAOContext;

import java.util.List;

import org.openamf.AMFBody;
import org.openamf.DfxGateway;

public class BatchGateway extends BatchGatewayBase {

	@Override
	public String getJndiUserTransactionName() {
		return "java:comp/UserTransaction";
	}

	
	public Object invoke (IDAOContext context, String destinationName, String methodName, List parameters) 
		throws IllegalAccessException, IllegalArgumentException, Throwable {
		
		DfxGateway gateway = DfxGateway.instance();

		// The target is "destination.method", so destination "emp" with method "list" gives
		// "emp.list".
		AMFBody body = new AMFBody(destinationName + "." + methodName, "/1", parameters);
		body.setType( (byte) 10);
		return gateway.invokeBodyBatch(body);
	}
}
