/*
 * Indexes XDataRow objects by the values of chosen columns, using a string key built from those
 * values. initialize must resolve the column names to numbers through a schema before putRow or
 * any lookup works; until then they fail internally, log the error, and store nothing or return
 * null. A unique index keeps one row per key; otherwise each key maps to an XDataRowList.
 * getRowList also supports lookups on a leading subset of the columns.
 */
package com.norrinex.xmlsp;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class XDataIndex {

	private static transient Logger logger = Logger
			.getLogger(XDataIndex.class);

	private int[] columnNumbers;

	private String[] _columns;

	private String _name;

	private HashMap _index;

	private boolean _unique = true;

	/**
	 * For columns {"A","B"} the name is "ind_A_B".
	 */
	static String indexName(String[] columns) {
		String name = "ind";
		for (int i = 0; i < columns.length; i++) {
			name = name + "_" + columns[i];
		}
		return name;
	}

	public XDataIndex(String[] columns) {
		this(indexName(columns), columns);
	}

	public XDataIndex(String name, String[] columns) {

		_columns = columns;
		_index = new HashMap();
		_name = name;
	}

	public XDataIndex(String[] columns, boolean unique) {
		this(indexName(columns), columns, unique);
	}

	public XDataIndex(String name, String[] columns, boolean unique) {

		_columns = columns;
		_index = new HashMap();
		_name = name;
		_unique = unique;
	}
	
	public void initialize(ISchema schema) {
		columnNumbers = new int[_columns.length];
		for (int i = 0; i < _columns.length; i++) {
			columnNumbers[i] = schema.getColumnNumber(_columns[i]);
		}
	}
	
	

	public String getName() {
		return _name;
	}

	public HashMap getIndexMap() {
		return _index;
	}

	public boolean isUnique() {
		return _unique;
	}

	public void putRow(XDataRow row) {
		try {
			// Keys have the form val_v1_v2, with each value formatted by
			// Text.formatComparableObject; getRow and getRowList rebuild keys the same way, so the
			// formats must stay in step.
			String key = "val";
			for (int i = 0; i < columnNumbers.length; i++) {
				key = key + "_" + Text.formatComparableObject(row.getItem(columnNumbers[i]));
			}
			if (_unique) {
				// In a unique index the first row stored under a key wins, and later duplicates
				// are silently dropped.
				if (!_index.containsKey(key)) {
					_index.put(key, row);
				}
			} else {
				XDataRowList rowList;
				if (!_index.containsKey(key)) {
					rowList = new XDataRowList();
				} else {
					rowList = (XDataRowList) _index.get(key);
				}
				rowList.add(row);
				_index.put(key, rowList);
			}

		} catch (Exception e) {
			logger.error("Could not put row  ", e);
		}
	}

	/**
	 * Passing fewer values than indexed columns makes values[i] throw, which is logged and yields
	 * null. For a non-unique index, the first row added under the key is returned.
	 */
	public XDataRow getRow(Object[] values) {
		XDataRow result = null;
		try {
			String key = "val";
			for (int i = 0; i < columnNumbers.length; i++) {
				key = key + "_" + Text.formatComparableObject(values[i]);
			}
			if (_unique) {
				result = (XDataRow) _index.get(key);
			} else {
				XDataRowList rowList = (XDataRowList) _index.get(key);
				if (rowList != null) {
					result = (XDataRow) rowList.get(0);
				}
			}
		} catch (Exception e) {
			logger.error("Could not find row ", e);
		}
		return result;
	}

	public XDataRowList getRowList(Object[] values) {
		XDataRowList result = null;
		// A full key is looked up directly; a shorter key
		// is matched as a prefix against all index keys.
		try {
			String key = "val";
			// Values beyond the indexed column count are ignored. With two indexed columns and one
			// value v, every key starting with "val_" + v + "_" matches; with an empty array, the
			// prefix "val_" matches every key.
			int minLength = values.length < columnNumbers.length ? values.length
					: columnNumbers.length;
			for (int i = 0; i < minLength; i++) {
				key = key + "_" + Text.formatComparableObject(values[i]);
			}
			if (minLength == columnNumbers.length) {
				Object obj = _index.get(key);
				if (obj == null) {
					// A missing full key returns an empty list; null comes back only when an
					// exception is caught before a list is created.
					return new XDataRowList();
				}
				if (_unique) {
					result = new XDataRowList();
					result.add(obj);
				} else {
					// The stored list itself is returned, so a caller that modifies it changes the
					// index.
					result = (XDataRowList) obj;
				}
			} else {
				result = new XDataRowList();
				Iterator it = _index.keySet().iterator();
				while (it.hasNext()) {
					String fullKey = (String) it.next();
					if (fullKey.startsWith(key + "_")) {
						Object obj = _index.get(fullKey);
						if (obj instanceof XDataRowList) result.addAll((XDataRowList) obj); else result.add(obj);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not find row ", e);
		}
		return result;
	}

	public String toString() {
		String result = "";
		String sRow = "";
		Iterator it = _index.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			result = result + "\n" + key + ":";
			Object obj = _index.get(key);
			if (obj instanceof XDataRow) {
				sRow = "";
				try {
					sRow = ((XDataRow)obj).getXml();
				} catch (Exception e) {
				}
				result = result + sRow;
			} else {
				XDataRowList list = (XDataRowList) obj;
				for (int i = 0; i < list.size(); i++) {
					result = result + "\n\t";
					sRow = "";
					try {
						sRow = ((XDataRow)list.get(i)).getXml();
					} catch (Exception e) {
					}
					result = result + sRow;
				}
			}
		}
		return result;
	}

}
