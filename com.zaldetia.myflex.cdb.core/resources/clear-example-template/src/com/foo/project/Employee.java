package com.foo.project;

import java.util.Date;
import java.util.List;

/**
 * @daoflex:webservice pool=jdbc/example
 */
public abstract class Employee {

	/**
	 * @daoflex:sql
	 *  sql=::  select * from employee where start_date < :startDate or start_date=:startDate
	 *  ::
	 *  transferType=EmployeeDTO[]
	 *  keyColumns=emp_id
	 *  updateTable=employee
	 *  updatableColumns=phone,salary
	 */
	public abstract List getEmployees(Date startDate);

	/**
	 * @daoflex:sql
	 *  sql=update employee set salary=salary*1.1 where start_date > :startDate
	 */
	public abstract int raiseEmployeeSalary(Date startDate);
}
