/*
 * Handles facet removal with an empty execute, so uninstalling leaves the copied template files,
 * remoting content and stored preference in place.
 */
package com.zaldetia.myflex.common.web.internal.facets;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public class UninstallDelegate implements IDelegate {

    public void execute(IProject project, IProjectFacetVersion fv, Object config,
            IProgressMonitor monitor) throws CoreException {

    }

}
