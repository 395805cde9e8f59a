/* Stand-in for a WTP server adapter: the runtime of the stand-in web server type, which holds nothing
 * but the name and id the server core gives it. Written for MyFlex. */
package com.zaldetia.myflex.stubs.web;

import org.eclipse.wst.server.core.model.RuntimeDelegate;

public class WebRuntime extends RuntimeDelegate {
}
