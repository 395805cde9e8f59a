/*
 * Supplies the text lines for a shortcut that inserts an update method template, and ties the
 * action to this bundle's Activator plugin.
 */
package com.zaldetia.myflex.cdb.ui.shortcut;

import com.zaldetia.myflex.cdb.ui.internal.Activator;
import com.zaldetia.myflex.common.ui.action.ShortcutAction;

import org.eclipse.core.runtime.Plugin;

public class UpdateAction extends ShortcutAction {

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getText()
	 */
	@Override
	protected String[] getText() {
		return new String[]{
		
				"// TODO:Modify method signature and SQL annotation.",
				"//	 1. Modify name and parameter list in the method signature.",
				"//	 2. Replace TABLE_NAME in the annotation with the name of the actual table.",
				"//	 3. Modify SET and WHERE clauses. You can use method arguments here, if you prefix them with colon(:)",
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
				"//  *   sql=update employee set salary=salary*1.1 where start_date > :startDate", 
				"//  */	",
				"// public int raiseEmployeeSalary(java.util.Date startDate);",
				"//",
				"//	DESCRIPTION:",
				"//",
				"//	Java class created by Clear Data Builder will contain public method raiseEmployeeSalary().",
				"//	The method will be 'returning' to ActionScript the actual result of the updated records.",
				"//",
				"//	USAGE:",
				"//",
				"//	After Clear Data Builder build, you may access the method via mx:RemoteObject against ",
				"//	Flex Remoting destination com.foo.project.Employee",				
				"",
				"/**", 
											
				"* @daoflex:sql",
				"* sql=update TABLE_NAME SET WHERE",
				"*/",
				"",
				"public abstract int updateMethod(JAVA_TYPE arg);"				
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
