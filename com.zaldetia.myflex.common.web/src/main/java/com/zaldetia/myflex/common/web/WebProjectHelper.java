/*
 * Finds the server whose runtime matches a faceted project's primary runtime, and derives HTTP
 * details from it. The constructor wraps the project as a faceted project, takes the name of its
 * primary runtime, searches every registered server for one whose runtime id or name equals that
 * name, and asserts one was found. findHttpPort and suggestHttpPort then ask that server for its
 * ports. calcServerRoot turns a host and port into a URL prefix.
 */
package com.zaldetia.myflex.common.web;

import com.zaldetia.myflex.util.Assert;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerPort;

public final class WebProjectHelper {
    private IProject project;
    private IFacetedProject facetedProject;
    private String primaryRuntimeId;
    private IServer server;

    public WebProjectHelper(IProject project) throws CoreException {
        this.project = project;

        this.facetedProject = ProjectFacetsManager.create(this.project);
        // The runtime's name, not its id, is passed on; findServer compares it against both the id
        // and the name of each server's runtime.
        this.primaryRuntimeId = this.facetedProject.getPrimaryRuntime()
                .getName();
        this.server = findServer(this.primaryRuntimeId);

        Assert.assertNotNull(this.server);
    }

    public static String calcServerRoot(String serverHost, int serverPort) {
        return new StringBuilder("http://").append(serverHost).append(":")
                .append(serverPort).toString();
    }

    public IProject getProject() {
        return this.project;
    }

    public IFacetedProject getFacetedProject() {
        return this.facetedProject;
    }

    public IServer getServer() {
        return server;
    }

    public ServerPort findHttpPort(IProgressMonitor monitor) {
        ServerPort[] serverPorts = this.server.getServerPorts(monitor);

        ServerPort serverPort = null;
        // The loop never breaks, so if several ports use HTTP (in any letter case), the last one
        // wins; the result is null when none does.
        for (int i=0; i < serverPorts.length; i++) {
            if ("HTTP".equalsIgnoreCase(serverPorts[i].getProtocol())) 
                serverPort = serverPorts[i];
        }
        
        return serverPort;
    }
    
    public int suggestHttpPort(IProgressMonitor monitor) {
        ServerPort httpPort = findHttpPort(monitor);
        if (httpPort != null)
            return httpPort.getPort();
    
        // Fallback used when the server reports no HTTP port.
        return 8080;
    }

    private static IServer findServer(String runtimeId) {
        IServer[] servers = ServerCore.getServers();
        IServer server = null;

        // Every server is checked and the last match is kept; the result is null if none match,
        // which makes the constructor's assertion fail.
        for (int i = 0; i < servers.length; i++) {
            String serverRuntimeName = servers[i].getRuntime().getName();
            String serverRuntimeId = servers[i].getRuntime().getId();

            if (serverRuntimeId.equals(runtimeId)
                    || serverRuntimeName.equals(runtimeId))
                server = servers[i];
        }
        return server;
    }



}
