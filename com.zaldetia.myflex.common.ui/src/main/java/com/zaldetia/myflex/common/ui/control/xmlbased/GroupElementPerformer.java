/*
 * Creates an SWT group for an element node; the returned group is a Composite, so child elements
 * can be laid out inside it.
 */
package com.zaldetia.myflex.common.ui.control.xmlbased;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.w3c.dom.Node;

/**
 * Element performer for the Group element
 */
public class GroupElementPerformer implements ElementPerformer {
    public Control perform(Node element, Composite parent) throws InitAreaException {
        Group result = new Group(parent, SWT.NONE);
        String text = Util.getAttribute(element, "text", false);
        // An absent text attribute gives null, so the group stays untitled instead of failing.
        if (text != null) {
            result.setText(text);
        }
        return result;
    }
}
