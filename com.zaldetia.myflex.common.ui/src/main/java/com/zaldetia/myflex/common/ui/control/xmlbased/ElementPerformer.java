package com.zaldetia.myflex.common.ui.control.xmlbased;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Node;

/**
 * Abstract element performer
 */
public interface ElementPerformer {
    
    /**
     * Performs an element
     * 
     * @param element - The element to perform
     * @param parent - Parent composite to add the element to
     * @return - Control which has been added to the parent
     */
    Control perform(Node element, Composite parent) throws InitAreaException; 
}
