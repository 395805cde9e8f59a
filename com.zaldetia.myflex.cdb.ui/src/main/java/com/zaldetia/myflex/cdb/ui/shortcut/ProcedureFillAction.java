/*
 * Supplies the text lines for a shortcut that inserts a template for a method that fills a list
 * from a stored procedure, and ties the action to this bundle's Activator plugin. getText returns
 * a new array literal of fixed lines on each call.
 */
package com.zaldetia.myflex.cdb.ui.shortcut;

import com.zaldetia.myflex.cdb.ui.internal.Activator;
import com.zaldetia.myflex.common.ui.action.ShortcutAction;

import org.eclipse.core.runtime.Plugin;

public class ProcedureFillAction extends ShortcutAction {

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getText()
	 */
	@Override
	protected String[] getText() {
		// This template names a procedure in place of an sql entry and adds a @daoflex:param block
		// that gives a design-time name and value. In the example, procedure sp_get_employee gets
		// param deptId set to 100, and transferType EmployeeDTO[] describes the result rows. The
		// text states that the build really calls the procedure to describe its result set, and
		// that any argument left unspecified defaults to null. The tokens left to replace are
		// PROCEDURE_NAME, TRANSFER_TYPE, the two DESIGN_TIME_PARAMETER entries, FILL_METHOD_NAME
		// and JAVA_ARGUMENT_LIST.
		return new String[]{
		
				"// TODO:Modify method signature and annotation template.",
				"// 1.	Modify name and Java arguments of the method .",
				"// 2.	Select proper name for transfer type.",
				"// 3.	Modify procedure name. If the procedure returns multiple result sets, ",
				"//		provide design-time parameter values",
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
				"//		*  procedure = sp_get_employee",
				"//		*  transferType=EmployeeDTO[]",
				"//		* @daoflex:param",
				"//		* 	name=deptId",
				"//		*	value=100",
				"//		*/",	
				"//		public abstract List getDepartmentEmployeesProc(int deptId);",
				"//",
				"//	DESCRIPTION:",
				"//",
				"//	Clear Data Builder will build Java class with public method getDepartmentEmployeesProc(), 'returning' ",
				"//	java.util.List/mx.collections.ArrayCollection of EmployeeDTO instances.",
				"//",
				"//	Clear Data Builder will create - both in Java and ActionScript - class com.foo.project.dto.EmployeeDTO",
				"//	with properties reflecting columns of the result set returned by stored procedure sp_get_employee, ",
				"// in response to pre-defined value of the input parameter 'deptId' - 100",
				"//",
				"// NOTE: Clear Data Builder build makes real invokation of the stored procedure to describe the result set.",
				"// During this invokation all non-specified arguments default to 'null'", 
				"//",
				"//	USAGE:",
				"//",
				"//	1.	Once you run Clear Data Builder build, you may invoke getDepartmentEmployeesProc() via mx:RemoteObject,",
				"//		using Flex Remoting destination com.foo.project.Employee ",
				"//",
				"//	2.	In particular, you may use com.lorrarix.collections.DataCollection from lorrarix.swc library (included with Clear Data Builder).",
				"//		This is the sample ActionScript to retrieve the data into DataCollection->ArrayCollection:",				
				"//",
				"//			import com.lorrarix.collections.DataCollection;",
				"//			var collection:DataCollection = new DataCollection();",
				"//			collection.destination = 'com.foo.project.Employee';",
				"//			collection.method = 'getDepartmentEmployeesProc';",
				"//			collection.addEventListener('result', onResult);  //optional",
				"//			collection.addEventListener('fault', onFault);  //optional",
				"//			collection.fill(200);",								
				"//",
				"//	3.	Alternatively, you may apply mx:DataService (sync-method will not be available)",
				"//		In this case the name of the destination will be com.foo.project.Employee_getDepartmentEmployeesProc",
				"",
				"/**", 
			
				"* @daoflex:sql",
				"*  procedure = PROCEDURE_NAME",
				"*  transferType=TRANSFER_TYPE[]",
				"* @daoflex:param",
				"* 	name=DESIGN_TIME_PARAMETER_NAME",
				"*	value=DESIGN_TIME_PARAMETER_VALUE",
			    "*/", 	
				"public abstract List FILL_METHOD_NAME(JAVA_ARGUMENT_LIST);"
				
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
