/*
 * Supplies a new, empty FormsCollection as the config object that InstallExampleDelegate later
 * casts and reads its generation options from.
 */
package com.zaldetia.myflex.cdb.core.internal.facets;

import com.zaldetia.myflex.common.ui.blocks.FormsCollection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;

public class InstallExampleConfigFactory implements IActionConfigFactory {

	public InstallExampleConfigFactory() {}

	public Object create() throws CoreException {
		return new FormsCollection();
	}
}
