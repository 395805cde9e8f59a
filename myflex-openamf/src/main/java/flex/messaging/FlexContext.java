package flex.messaging;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openamf.DfxGateway;

/***************************************
 * Gives access to the servlet request and response of the current gateway call.
 */
public class FlexContext {

	
	//----------------------------------------------------------------------
	public static HttpServletRequest getHttpRequest() {
		// Valid only on a thread inside DfxGateway.service; elsewhere data() is null and this
		// throws NullPointerException.
		return DfxGateway.data().request;
	}

	
	//----------------------------------------------------------------------
	public static HttpServletResponse getHttpResponse() {
		// Same precondition as getHttpRequest.
		return DfxGateway.data().response;
	}

}
