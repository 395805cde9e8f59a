/*
 * Adds a page to a tab folder: a new composite becomes the control of a new tab item titled from
 * the required text attribute. The composite is returned, so child elements fill that page.
 */
package com.zaldetia.myflex.common.ui.control.xmlbased;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.w3c.dom.Node;

public class TabItemElementPerformer implements ElementPerformer {
    public Control perform(Node element, Composite parent) throws InitAreaException {
        
        // Tab items can only live in a TabFolder, so any other parent is rejected before any
        // widget is created.
        if (!(parent instanceof org.eclipse.swt.widgets.TabFolder)) {
            throw Util.createInitAreaException("error.tab-item.parent");
        }
                
        // The page composite must be a child of the folder itself to serve as a tab item's
        // control.
        Composite result = new Composite(parent, SWT.NONE);
        TabItem item = new TabItem((TabFolder) parent, SWT.NONE);
        item.setText(Util.getAttribute(element, "text"));
        item.setControl(result);
        return result;
    }
}
