/*
 * Radio-group preference editor whose choices come from the constants of a VisualEnumeration enum,
 * one button per constant in declaration order.
 */
package com.zaldetia.myflex.common.ui.blocks;

import com.zaldetia.myflex.util.Assert;

import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class EnumerationFieldEditor extends RadioGroupFieldEditor
{
	public <T extends VisualEnumeration> EnumerationFieldEditor(String name, String labelText, int numColumns, Class<T> enumClass, Composite parent)
	{
		super(name, labelText, numColumns, init(enumClass), parent);
	}

	/**
	 * Static because it runs before super; each row is {label, literal}, the shown text and the
	 * stored value, and a non-enum class fails the assertion.
	 */
	private static <T extends VisualEnumeration> String[][] init(Class<T> enumClass)
	{
		Assert.assertTrue(enumClass.isEnum());
		
		VisualEnumeration[] enumConstants = enumClass.getEnumConstants();
		String[][] result = new String[enumConstants.length][2];
		for (int i = 0; i < enumConstants.length; i++)
		{
			result[i][0] = enumConstants[i].getLabel();
			result[i][1] = enumConstants[i].getLiteral();
		}
		
		return result;
	}
}
