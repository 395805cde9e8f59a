/*
 * Turns a workbench selection into the projects or files it refers to, and tests projects for
 * marker files in their location on disk. The project path adapts each selected element to a
 * resource, falling back to a Java element's resource, and collects the owning projects into a
 * set. The plural checks require every project in a non-empty set to pass the single-project test.
 */
package com.zaldetia.myflex.misc;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class SelectionUtil {
	/**
	 * Elements that adapt to neither a resource nor a Java element with a resource are skipped;
	 * the set removes duplicate projects.
	 */
	public static Set<IProject> getProjectBySelection(ISelection selection) {
		Set<IProject> set = new HashSet<IProject>();

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;

			Iterator<?> it = structuredSelection.iterator();
			Object selectedObj;
			
			while (it.hasNext()) {
				selectedObj = it.next();
				if (selectedObj instanceof IAdaptable) {
					IResource resource = ((IAdaptable) selectedObj).getAdapter(IResource.class);
					
					if (resource == null) {
						IJavaElement element = ((IAdaptable) selectedObj).getAdapter(IJavaElement.class);
						if (element != null)
							resource = element.getResource();
					}
					
					if (resource != null)
						set.add(resource.getProject());
				}
			}
		}
		return set;
	}

	/**
	 * Any element that is not itself a file makes the whole result null, while a non-structured
	 * selection gives an empty set.
	 */
	public static Set<IFile> getFilesBySelection(ISelection selection) {
		Set<IFile> set = new HashSet<IFile>();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			Iterator<?> it = structuredSelection.iterator();
			Object selectedObj;
			
			while (it.hasNext()) {
				selectedObj = it.next();
				if (selectedObj instanceof IFile)
					set.add((IFile) selectedObj);
				else
					return null;
			}
		}
		return set;
	}

	/**
	 * A Flex project is one whose location directory holds a .actionScriptProperties file.
	 */
	public static boolean isFlexProject(IProject project) {
		if (project == null)
			return false;
		
		File f = new File(project.getLocation().toString() + "/.actionScriptProperties");
		
		if (f.exists())
			return true;
		
		return false;
	}

	public static boolean isFlexProjects(Set<IProject> selectedProjects) {
		for (IProject project : selectedProjects)
			if (!isFlexProject(project))
				return false;
		
		// An empty set passes the loop vacuously, so it is rejected here.
		if (selectedProjects.size() != 0)
			return true;
		
		return false;
	}

	/**
	 * Same marker-file test as isFlexProject, using .daoflexProject.properties.
	 */
	public static boolean isDaoflexProject(IProject project) {
		if (project == null)
			return false;
		
		File f = new File(project.getLocation().toString() + "/.daoflexProject.properties");
		
		if (f.exists())
			return true;
		
		return false;
	}

	public static boolean isDaoflexProjects(Set<IProject> selectedProjects) {
		for (IProject project : selectedProjects)
			if (!isDaoflexProject(project))
				return false;
		
		if (selectedProjects.size() != 0)
			return true;
		
		return false;
	}
}
