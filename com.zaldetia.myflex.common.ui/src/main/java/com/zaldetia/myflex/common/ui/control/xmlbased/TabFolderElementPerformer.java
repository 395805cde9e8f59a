/*
 * Creates a tab folder with its tabs on top, ignoring every attribute; TabItem elements placed
 * under it add the pages.
 */
package com.zaldetia.myflex.common.ui.control.xmlbased;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.w3c.dom.Node;

/**
 * Element performer for the TabFolder element
 */
public class TabFolderElementPerformer implements ElementPerformer {
    public Control perform(Node element, Composite parent) throws InitAreaException {
        return new TabFolder(parent, SWT.TOP);
    }
}
