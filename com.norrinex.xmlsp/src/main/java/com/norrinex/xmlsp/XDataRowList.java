package com.norrinex.xmlsp;

import java.util.ArrayList;

/**
 * 
 * <code>XDataRowList</code> facilitates conversion to XDataRow when
 * list item is downcasted.
 */
public class XDataRowList
    extends ArrayList {

    /**
     * Throws ClassCastException when the item at i is not an XDataRow.
     */
    public XDataRow getRow(int i) {
        return (XDataRow)get(i);
    }
}
