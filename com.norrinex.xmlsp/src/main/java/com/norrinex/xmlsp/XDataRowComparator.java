/*
 * Orders XDataRow objects by a list of columns, comparing each column's value in turn until one
 * differs.
 */
package com.norrinex.xmlsp;

import java.util.Comparator;

public class XDataRowComparator implements Comparator {
    
    public XDataRowComparator(String[] columnNames) {
        setComparableColumns(columnNames);
    }
    
    public int compare(Object o1, Object o2) {
        int result = 0;
        XDataRow n1 = (XDataRow)o1;   XDataRow n2 = (XDataRow)o2;
        for (int i = 0; i < comparableColumns.length; ++i) {
            Comparable currentItem = (Comparable)n1.getItem(comparableColumns[i]);
            Comparable otherItem = (Comparable)n2.getItem(comparableColumns[i]);
            // Identical references, including two nulls, tie; a null sorts before any non-null
            // value; otherwise the values' own compareTo decides.
            result = currentItem == otherItem ? 0 : currentItem == null ? -1 : otherItem == null ? 1 : currentItem.compareTo(otherItem);
            if (result != 0) {
                break;
            }
        }
        return result;
    }
    
    /**
     * An empty array makes every pair compare equal.
     */
    private String[] comparableColumns = new String[0];
    public void setComparableColumns(String[] columnNames) {this.comparableColumns = columnNames;}
    public String[] getComparableColumns() {return comparableColumns;}
}
