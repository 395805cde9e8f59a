/*
 * Creates a plain SWT label for an element node, with text taken from the required text attribute;
 * a missing attribute raises InitAreaException.
 */
package com.zaldetia.myflex.common.ui.control.xmlbased;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Node;

public class LabelElementPerformer implements  ElementPerformer {
    public Control perform(Node element, Composite parent) throws InitAreaException {
        Label result;
        result = new Label(parent, SWT.NONE);
        result.setText(Util.getAttribute(element, "text"));
        return result;
    }
}
