/*
 * Lists five server types, each carrying a display label and a lowercase literal served through
 * VisualEnumeration; for example WEB_SPHERE has label "WebSphere" and literal "websphere".
 */
package com.zaldetia.myflex.cdb.core;

import com.zaldetia.myflex.common.ui.blocks.VisualEnumeration;

public enum ServerTypeEnum implements VisualEnumeration {

    JRUN ("JRun", "jrun"),
    TOMCAT ("Tomcat", "tomcat"),
    JBOSS ("JBoss", "jboss"),
    WEB_SPHERE ("WebSphere", "websphere"),
    WEB_LOGIC ("WebLogic", "weblogic");

    private final String label;
    private final String literal;

    ServerTypeEnum (String label, String literal) {
        this.label = label;
        this.literal = literal;
    }

    public String getLabel() {
        return label;
    }
    
    public String getLiteral() {
        return literal;
    }

}
