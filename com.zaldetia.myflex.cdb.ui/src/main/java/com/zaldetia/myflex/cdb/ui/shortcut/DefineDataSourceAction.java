/*
 * Supplies the text lines for a shortcut that adds a data source annotation to a class, and ties
 * the action to this bundle's Activator plugin.
 */
package com.zaldetia.myflex.cdb.ui.shortcut;

import com.zaldetia.myflex.cdb.ui.internal.Activator;
import com.zaldetia.myflex.common.ui.action.ShortcutAction;

import org.eclipse.core.runtime.Plugin;

public class DefineDataSourceAction extends ShortcutAction {

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getText()
	 */
	@Override
	protected String[] getText() {
		// The commented part explains that the pool value names the JNDI data source for every
		// annotated method of the class. It also says to set up that data source before building.
		// The closing Javadoc leaves DATASOURCE_JNDI_NAME as the token to replace.
		return new String[]{
		
				"// TODO:Assign JNDI name of the datasource in the annotation.",
				"//",
				"//	EXAMPLE:",
				"//",
				"//package com.foo.project;",				
				"//  /**",
				"//  * @daoflex:webservice",
				"//  * pool=jdbc/lorrarix",
				"//  */	",
				"//public abstract class Employee {",
				"//  .  .  .  .",
				"//",
				"//	DESCRIPTION:",
				"//",
				"//	Name 'jdbc/lorrarix' will be considered as JNDI datasource name for each annotated method of the class.",
				"//",
				"//	USAGE:",
				"//",
				"//	Use Clear Data Builder->Configure Build to setup datasource jdbc/lorrarix prior to running Clear Data Builder->Build command",
				
				"",
				"  /** ",
				"  *  @daoflex:webservice pool=DATASOURCE_JNDI_NAME",
				"  */"
				
			
			};
	}

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getPlugin()
	 */
	@Override
	protected Plugin getPlugin() {
		return Activator.getDefault();
	}
}
