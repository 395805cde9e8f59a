/*
 * Supplies the text lines for a shortcut that inserts a template for a method that fills a list
 * from a SELECT query and can also write changes back to one table. It ties the action to this
 * bundle's Activator plugin. getText returns a new array literal of fixed lines on each call.
 */
package com.zaldetia.myflex.cdb.ui.shortcut;

import com.zaldetia.myflex.cdb.ui.internal.Activator;
import com.zaldetia.myflex.common.ui.action.ShortcutAction;

import org.eclipse.core.runtime.Plugin;

/**
 * The commented example shows two derived names. The first is getEmployees_sync, which appends
 * _sync to the fill method name and takes a List of flex.data.ChangeObject. The second is the data
 * service destination com.foo.project.Employee_getEmployees, built from the class name, an
 * underscore and the method name.
 */
public class SQLSyncAction extends ShortcutAction {

	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.common.ui.action.ShortcutAction#getText()
	 */
	@Override
	protected String[] getText() {
		return new String[]{
		
				"// TODO:Modify method signature and annotation template.",
				"// 1. Modify name and Java arguments of the method .",
				"// 2. Select proper name for transfer type.",
				"// 3. Modify SQL SELECT statement.To use arguments, prefix them with colon(:)",
				"// 4. Provide name of the table to update and list of updateable columns.",
				"//",
				"// IMPORTANT! 	If you do not provide name of the table to update and updateable columns",
				"// 			you won't be able to send the changes up to the database.",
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
				"//		*  sql=::  	select * from employee ",
				"// 	*			where start_date < :startDate or start_date=:startDate",
				"//		*  ::",
				"//		*  transferType=EmployeeDTO[]",
				"//		*  keyColumns=emp_id",
				"//		*  updateTable=employee",
				"//		*  updatableColumns=phone,salary",
				"//		*/",	
				"//		public abstract List getEmployees(Date startDate);",
				"//",
				"//	DESCRIPTION:",
				"//",
				"//	Clear Data Builder will build Java class with public method getEmployees(), 'returning' ",
				"//	java.util.List/mx.collections.ArrayCollection of EmployeeDTO instances.",
				"//",
				"//	Clear Data Builder will create - both in Java and ActionScript - class",
				"//	com.foo.project.dto.EmployeeDTO",
				"//	with properties reflecting columns of the result set returned by SELECT query.",
				"//",
				"// The Java class will also expose method getEmployees_sync(), which accepts List of",
				"// objects implementing flex.data.ChangeObject interface.",
				"//",
				"//	The Java class will table 'employee' using 'emp_id' as key in the generated SQL/JDBC.",
				"//	Besides key columns, only columns 'phone' and 'salary' will be updated and inserted.",
				"//",
				"// NOTE: Clear Data Builder will use 'emp_id' as identity field while configuring FLEX DMS destination",
				"//",
				"//	USAGE:",
				"//",
				"//	1.	Once you run Clear Data Builder build, you may invoke getEmployees() via mx:RemoteObject,",
				"//		using Flex Remoting destination com.foo.project.Employee",
				"//",
				"//	2.	In particular, you may use com.lorrarix.collections.DataCollection from lorrarix.swc library (included with Clear Data Buidler).",
				"//		This is the sample ActionScript to retrieve the data into DataCollection->ArrayCollection:",				
				"//",
				"//			import com.lorrarix.collections.DataCollection;",
				"//			var collection:DataCollection = new DataCollection();",
				"//			collection.destination = 'com.foo.project.Employee';",
				"//			collection.method = 'getEmployees';",
				"//			collection.addEventListener('result', onResult);  //optional",
				"//			collection.addEventListener('fault', onFault);  //optional",
				"//			collection.fill(new Date(1,1,1981));",								
				"//",
				"//		This is the sample ActionScript to sync the DataCollection up to the database:",
				"//",
				"//			collection.sync();",
				"//",
				"//	3.	Alternatively, you may apply mx:DataService (both fill- and sync- methods will be available)",
				"//		In this case the name of the destination will be com.foo.project.Employee_getEmployees",
				"",
				"/**", 
			
				"* @daoflex:sql",
				"*  sql=::  select * ",
				"*			from TABLE_NAME ",
				"*			where WHERE",
				"*  ::",
				"*  transferType=TRANSFER_TYPE[]",
				"*  keyColumns=KEY_COLUMN_LIST",
				"*  updateTable=TABLE_TO_UPDATE",
				"*  updatableColumns=UPDATABLE_COLUMN_LIST",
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
