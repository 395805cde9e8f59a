/*
 * Bean for one employee row. It keeps empId, firstName and lastName through the inherited get and
 * set under the same keys that EmployeeDAO's change maps use.
 */
package com.norrinex.composition;

import com.lorrarix.remoting.ChangeSupport;

/**
 * A row of the employee table, as EmployeeDAO returns it.
 */
public class EmployeeDTO extends ChangeSupport {

	private static final long serialVersionUID = 1L;

	public Integer getEmpId() {
		return (Integer) get("empId");
	}

	public void setEmpId(Integer empId) {
		set("empId", empId);
	}

	public String getFirstName() {
		return (String) get("firstName");
	}

	public void setFirstName(String firstName) {
		set("firstName", firstName);
	}

	public String getLastName() {
		return (String) get("lastName");
	}

	public void setLastName(String lastName) {
		set("lastName", lastName);
	}
}
