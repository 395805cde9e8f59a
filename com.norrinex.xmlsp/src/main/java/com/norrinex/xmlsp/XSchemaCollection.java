package com.norrinex.xmlsp;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Schemas known in advance, found by table name.
 */
public class XSchemaCollection extends ArrayList {

	/**
	 * @return the schema of the table, or null
	 */
	public XSchema find(String tableName) {
		// The first schema whose name matches exactly (case-sensitive) wins. Elements must be
		// XSchema.
		for (Iterator i = iterator(); i.hasNext();) {
			XSchema schema = (XSchema) i.next();
			if (schema.getTableName().equals(tableName)) {
				return schema;
			}
		}
		return null;
	}
}
