/*
 * Turns an element node into an SWT check box, labelled from the required text attribute and
 * preset from the optional value attribute.
 */
package com.zaldetia.myflex.common.ui.control.xmlbased;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Node;

public class CheckElementPerformer implements ElementPerformer {
    public Control perform(Node element, Composite parent) throws InitAreaException {
        Button result;
        result = new Button(parent, SWT.CHECK);
        result.setText(Util.getAttribute(element, "text"));
        // A missing value yields null, and new Boolean(null) is false, so the box starts
        // unchecked; only "true", in any letter case, checks it.
        Boolean value = new Boolean(Util.getAttribute(element, "value", false));
        result.setSelection(value.booleanValue());
        return result;
    }
}
