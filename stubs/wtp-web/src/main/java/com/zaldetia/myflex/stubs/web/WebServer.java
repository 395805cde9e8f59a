/* Stand-in for a WTP server adapter: a web server that has a host (the server core's) and an HTTP
 * port kept as a server attribute; it publishes nothing. Written for MyFlex. */
package com.zaldetia.myflex.stubs.web;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.ServerDelegate;

public class WebServer extends ServerDelegate {

	public static final String HTTP_PORT = "httpPort"; //$NON-NLS-1$

	public int getHttpPort() {
		return getAttribute(HTTP_PORT, 8080);
	}

	/** Sets the HTTP port of a server working copy (loadAdapter(WebServer.class, monitor) of the copy). */
	public void setHttpPort(int port) {
		setAttribute(HTTP_PORT, port);
	}

	public ServerPort[] getServerPorts() {
		return new ServerPort[] { new ServerPort("http", "HTTP", getHttpPort(), "HTTP") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public IStatus canModifyModules(IModule[] add, IModule[] remove) {
		return Status.OK_STATUS;
	}

	public IModule[] getChildModules(IModule[] module) {
		return new IModule[0];
	}

	public IModule[] getRootModules(IModule module) {
		return new IModule[] { module };
	}

	public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) {
	}
}
