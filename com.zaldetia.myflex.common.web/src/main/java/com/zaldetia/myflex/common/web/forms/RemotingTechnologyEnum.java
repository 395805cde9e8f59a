/*
 * Lists the selectable remoting technologies, each pairing a display label with a literal.
 * InstallDelegate stores the chosen literal as a project preference.
 */
package com.zaldetia.myflex.common.web.forms;

import com.zaldetia.myflex.common.ui.blocks.VisualEnumeration;

public enum RemotingTechnologyEnum implements VisualEnumeration {
    LCDS("LiveCycle Data Services", "LCDS"),
    BLAZE_DS("BlazeDS", "BLAZE_DS"),
    OPEN_AMF("Open AMF", "OPEN_AMF");

    private final String label;
    /**
     * In each constant the literal equals the constant's own name.
     */
    private final String literal;

    private RemotingTechnologyEnum(String label, String literal) {
        this.label = label;
        this.literal = literal;
    }

    public String getLabel() {
        return this.label;
    }

    public String getLiteral() {
        return this.literal;
    }
}
