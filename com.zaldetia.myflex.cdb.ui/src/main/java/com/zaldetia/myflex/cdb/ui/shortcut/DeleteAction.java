/*
 * Supplies the text lines for a shortcut that inserts a delete method template, and ties the
 * action to this bundle's Activator plugin.
 */
package com.zaldetia.myflex.cdb.ui.shortcut;

import com.zaldetia.myflex.cdb.ui.internal.Activator;
import com.zaldetia.myflex.common.ui.action.ShortcutAction;

import org.eclipse.core.runtime.Plugin;

public class DeleteAction extends ShortcutAction {

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getText()
	 */
	@Override
	protected String[] getText() {
		return new String[]{
		
				"// TODO:Modify method signature and SQL annotation.",
				"//	 1. Modify name and parameter list in the method signature.",
				"//	 2. Replace TABLE_NAME in the annotation with the name of the actual table.",
				"//	 3. Modify WHERE clause, replacing, adding/removing COLUMN_N as necessary. ",
				"//		You can use method arguments here, if you prefix them with colon(:)",
				"//",
				"//	EXAMPLE:",
				"//",
				"//package com.foo.project;",				
				"//  /**",
				"//  * @daoflex:webservice pool=jdbc/lorrarix",
				"//  */	",
				"//public abstract class Employee {",
				"//",				
				"// .  .  .", 
				"//",
				"// /** @daoflex:sql",
				"//  *   sql=delete from employee where end_date < :endDate", 
				"//  */	",
				"//	public int deleteEmployee(java.util.Date endDate);",
				"//",
				"//	DESCRIPTION:",
				"//",
				"//	Java class created by Clear Data Builder will contain public method deletedEmployee().",
				"//	The method will be 'returning' to ActionScript the actual result of the deleted records.",
				"//",
				"//	USAGE:",
				"//",
				"//	After Clear Data Builder build, you may access the method via mx:RemoteObject against ",
				"//	Flex Remoting destination com.foo.project.Employee",				
				"",
				"/**", 
				"* @daoflex:sql",
				"* sql=DELETE from TABLE_NAME where COLUMN_1=:arg",
				"*/",
				"",
				"public abstract int deleteMethod(JAVA_TYPE arg);"
				
			};
	}

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getPlugin()
	 */
	@Override
	protected Plugin getPlugin() {
		// Returns this bundle's plugin rather than one from the common UI bundle that holds
		// ShortcutAction.
		return Activator.getDefault();
	}

}
