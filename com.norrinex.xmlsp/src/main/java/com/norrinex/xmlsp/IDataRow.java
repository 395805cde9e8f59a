package com.norrinex.xmlsp;

/**
 * A row of data addressed by 1-based column numbers.
 */
public interface IDataRow {
	/**
	 * column starts at 1. ISchema.getColumnNumber gives it for a column name.
	 */
	Object getItem(int column);

	void setItem(int column, Object val);

	ISchema getSchema();
}
