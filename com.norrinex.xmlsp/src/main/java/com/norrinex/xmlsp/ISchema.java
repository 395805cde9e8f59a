package com.norrinex.xmlsp;

/**
 * Maps column names to the 1-based numbers that IDataRow uses.
 */
public interface ISchema {
	/**
	 * @return the 1-based number of the column, 0 if there is no such column
	 */
	int getColumnNumber(String columnName);
}
