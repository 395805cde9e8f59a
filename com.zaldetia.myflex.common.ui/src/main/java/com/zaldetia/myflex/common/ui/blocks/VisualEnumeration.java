package com.zaldetia.myflex.common.ui.blocks;

/**
 * An enumeration value with a display label and a literal.
 */
public interface VisualEnumeration {
	String getLabel();
	String getLiteral();
}
