/* Stand-in for WTP's Dynamic Web Module facet (jst.web): its install makes the project a Java project
 * with the source folder src, the web content folder WebContent and the module description
 * .settings/org.eclipse.wst.common.component naming the context root. Written for MyFlex. */
package com.zaldetia.myflex.stubs.web;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public class WebFacetInstallDelegate implements IDelegate {

	/**
	 * This stub ignores fv and config and always uses src, WebContent and the project name as
	 * context root. WTP's Dynamic Web Module install takes the content folder and context root
	 * from its install data model.
	 */
	public void execute(IProject project, IProjectFacetVersion fv, Object config, IProgressMonitor monitor) throws CoreException {
		create(project.getFolder("src"), monitor); //$NON-NLS-1$
		create(project.getFolder("WebContent/WEB-INF"), monitor); //$NON-NLS-1$

		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = JavaCore.NATURE_ID;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src")), //$NON-NLS-1$
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) }, //$NON-NLS-1$
				project.getFullPath().append("build/classes"), monitor); //$NON-NLS-1$

		String name = project.getName();
		String component = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
				+ "<project-modules id=\"moduleCoreId\" project-version=\"1.5.0\">\n" //$NON-NLS-1$
				+ "    <wb-module deploy-name=\"" + name + "\">\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "        <wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>\n" //$NON-NLS-1$
				+ "        <wb-resource deploy-path=\"/WEB-INF/classes\" source-path=\"/src\"/>\n" //$NON-NLS-1$
				+ "        <property name=\"context-root\" value=\"" + name + "\"/>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "        <property name=\"java-output-path\" value=\"build/classes\"/>\n" //$NON-NLS-1$
				+ "    </wb-module>\n" //$NON-NLS-1$
				+ "</project-modules>\n"; //$NON-NLS-1$
		create(project.getFolder(".settings"), monitor); //$NON-NLS-1$
		IFile file = project.getFile(".settings/org.eclipse.wst.common.component"); //$NON-NLS-1$
		ByteArrayInputStream contents = new ByteArrayInputStream(component.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(contents, true, false, monitor);
		} else {
			file.create(contents, true, monitor);
		}
	}

	private static void create(IFolder folder, IProgressMonitor monitor) throws CoreException {
		if (!folder.exists()) {
			if (folder.getParent() instanceof IFolder) {
				create((IFolder) folder.getParent(), monitor);
			}
			folder.create(true, true, monitor);
		}
	}
}
