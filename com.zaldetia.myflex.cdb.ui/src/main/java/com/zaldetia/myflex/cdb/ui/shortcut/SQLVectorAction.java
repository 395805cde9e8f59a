/*
 * Supplies the text lines for a shortcut that inserts a template for a method whose SELECT returns
 * a single row, and ties the action to this bundle's Activator plugin.
 */
package com.zaldetia.myflex.cdb.ui.shortcut;

import com.zaldetia.myflex.cdb.ui.internal.Activator;
import com.zaldetia.myflex.common.ui.action.ShortcutAction;

import org.eclipse.core.runtime.Plugin;

public class SQLVectorAction extends ShortcutAction {

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getText()
	 */
	@Override
	protected String[] getText() {
		// The template has no transferType or keyColumns entry. It holds only an sql value between
		// :: markers, here the SELECT_RETURNING_SINGLE_ROW token. The example names each result
		// column with an alias, EMPLOYEE_COUNT for count(*) and SALARY_AVG for avg(salary), and
		// the text describes the result as an object with fields rather than a list of transfer
		// objects. The remaining tokens are VECTOR_METHOD_NAME and JAVA_ARGUMENT_LIST.
		return new String[]{
		
				"// TODO:Modify method signature and annotation template.",
				"// 1. Modify name and Java arguments of the method .",
				"// 2. Modify SQL SELECT statement. To use arguments, prefix them with colon(:)",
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
				"//		/**", 
				"//		* @daoflex:sql",
				"//		*  sql=select count(*) EMPLOYEE_COUNT, avg(salary) SALARY_AVG from employee",
				"//		*/",	
				"//		public abstract Object getEmployeeMetrics();",
				"//",
				"//	DESCRIPTION:",
				"//",
				"//	Clear Data Builder will build Java class with public method getEmployeeMetrics(), 'returning' ",
				"//	private Java class/ActionScript Object with fields EMPLOYEE_COUNT, SALARY.",
				"//",
				"//	USAGE:",
				"//",
				"//	Once you run Clear Data Builder build, you may invoke getEmployeeMetrics() via mx:RemoteObject,",
				"//	using Flex Remoting destination com.foo.project.Employee",								
				"",
				"/**", 			
				"* @daoflex:sql",
				"*  sql=::  SELECT_RETURNING_SINGLE_ROW",
				"*  ::",
			    "*/", 	
				"public abstract List VECTOR_METHOD_NAME(JAVA_ARGUMENT_LIST);"
				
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
