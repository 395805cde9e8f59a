/*
 * Static helpers that build SWT form pieces on a GridLayout: a titled group, a grid layout with
 * 7-pixel margins and spacing, and label-plus-text-field pairs. createGroup hands its layout to
 * setLayout. The createText overloads all call the five-argument form, filling in an empty default
 * text and a 1x1 span where none is given.
 */
package com.zaldetia.myflex.common.ui.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CompositeUtil {

    /**
     * The group is created in comp but takes its font from parent, so the two may be different
     * composites; setLayout then gives the group its own layout and layout data.
     */
    public static Group createGroup(Composite comp, Composite parent, String name, int numColumns) {
        Group result = new Group(comp, SWT.NONE);
        result.setFont(parent.getFont());
        result.setText(name);

        setLayout(result, numColumns);
        
        return result;
    }

    public static void setLayout(Composite comp, int numColumns) {
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 7;
        gridLayout.marginWidth = 7;
        gridLayout.verticalSpacing = 7;
        gridLayout.horizontalSpacing = 7;
        gridLayout.numColumns = numColumns;
        comp.setLayout(gridLayout);

        // Fills its cell in both directions but grabs only extra horizontal space, so the
        // composite widens with its parent without taking spare height; any earlier layout data on
        // comp is replaced.
        comp.setLayoutData(new GridData(SWT.FILL, 
                SWT.FILL, 
                true,
                false
                ));
    }

    /**
     * Adds two controls to parent in order, a label and then a bordered text field, so in a grid
     * they take consecutive cells; with two columns, for example, each call fills one row. Only
     * the text field gets the spans, while the label keeps default GridData.
     */
    public static Text createText(String name, String defaultValue, Composite parent, int horizontalSpan, int verticalSpan) {
        Label tmpLabel = new Label(parent, SWT.NONE);
        tmpLabel.setLayoutData(new GridData());
        tmpLabel.setText(name);

        Text resultText = new Text(parent, SWT.BORDER);         
        resultText.setText(defaultValue);
        resultText.setLayoutData(new GridData(SWT.FILL, 
                SWT.CENTER, 
                true,
                false,
                horizontalSpan, verticalSpan
                ));
        return resultText;
    }

    public static Text createText(String name, String defaultValue, Composite parent) {
        return createText(name, defaultValue, parent, 1,1);
    }

    public static Text createText(String name, Composite parent, int horizontalSpan, int verticalSpan) {
        return createText(name, "", parent, horizontalSpan, verticalSpan);
    }

    public static Text createText(String name, Composite parent) {
        return createText(name, "", parent, 1,1);
    }

}
