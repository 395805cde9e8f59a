/*
 * Base row that builds every typed getter and setter on the positional getItem/setItem and the
 * schema a subclass supplies. Getters fetch the raw item and convert it with TypeUtil; name-based
 * accessors first turn the name into a column number through the schema, and primitive setters box
 * the value with TypeUtil.getObject before reaching the Object setter.
 */
package com.norrinex.xmlsp;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public abstract class AbstractDataRow implements IDataRow {

	// Common functionality
	public String	getString(String column){return TypeUtil.getString(getItem(column));}
	/**
	 * Number overloads go straight to the subclass's getItem(int); name overloads resolve the
	 * column first.
	 */
	public String	getString(int column){return TypeUtil.getString(getItem(column));}
	public long	getLong(String column){return TypeUtil.getLong(getItem(column));}
	public long	getLong(int column){return TypeUtil.getLong(getItem(column));}
	public int	getInt(String column){return TypeUtil.getInt(getItem(column));}
	public int	getInt(int column){return TypeUtil.getInt(getItem(column));}
	public double	getDouble(String column){return TypeUtil.getDouble(getItem(column));}
	public double	getDouble(int column){return TypeUtil.getDouble(getItem(column));}
	public Date  getDate(String column){return TypeUtil.getDate(getItem(column));}
	public Date  getDate(int column){return TypeUtil.getDate(getItem(column));}
	public Time getTime(int column){return TypeUtil.getTime(getItem(column));}
	public Time getTime(String column){return TypeUtil.getTime(getItem(column));}
	public Timestamp getTimestamp(String column){return TypeUtil.getTimestamp(getItem(column));}
	public Timestamp getTimestamp(int column){return TypeUtil.getTimestamp(getItem(column));}
	public Object    getObject(String column){return getItem(column);}
	public Object    getObject(int column){return getItem(column);}

	public Object    getItem(String column){return getItem(getColumnNumber(column));}

	/**
	 * Every setter ends in setItem(int, Object), which this class leaves to subclasses.
	 */
	public void setItem(String column, int val){setItem(column, TypeUtil.getObject(val));}
	public void setItem(String column, long val){setItem(column, TypeUtil.getObject(val));}
	public void setItem(String column, double val){setItem(column, TypeUtil.getObject(val));}
	public void setItem(String column, float val){setItem(column, TypeUtil.getObject(val));}
	public void setItem(int column, int val){setItem(column, TypeUtil.getObject(val));}
	public void setItem(int column, long val){setItem(column, TypeUtil.getObject(val));}
	public void setItem(int column, double val){setItem(column, TypeUtil.getObject(val));}
	public void setItem(int column, float val){setItem(column, TypeUtil.getObject(val));}
	public void setItem(String column, Object val){setItem(getColumnNumber(column), val);}
	
	/**
	 * Only positive numbers pass, so columns are numbered from 1; zero or a negative result from
	 * the schema becomes IllegalArgumentException naming the column, also for name-based reads and
	 * writes.
	 */
	protected final int getColumnNumber(String column)throws IllegalArgumentException {
		int columnNumber = getSchema().getColumnNumber(column);
		if(columnNumber <= 0)
			throw new IllegalArgumentException("Illegal column name: "+column);
		return columnNumber;
	}
}
