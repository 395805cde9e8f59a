package com.norrinex.xmlsp;

import java.io.Serializable;

/**
 * One column of an XSchema.
 */
public class XSchemaRow implements Serializable {
	/**
	 * The metadata label, or the column name when the label is empty.
	 */
	public String columnName;
	/** XDR data type, as in dt:dt */
	public String columnType;
	/** 1-based column number */
	public int columnId;

	public XSchemaRow(String columnName, String columnType, int columnId) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.columnId = columnId;
	}
}
