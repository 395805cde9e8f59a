package com.zaldetia.myflex.common.ui.blocks;

/**
 * Holds a title and a form, both fixed at construction, for subclasses and callers to read.
 */
public class Block<T_DataType>
{
	private final Form<T_DataType> form;
	private final String title;

	public Block(String title, Form<T_DataType> form)
	{
		this.title = title;
		this.form = form;
	}

	public Form<T_DataType> getForm() {
		return form;
	}

	public String getTitle() {
		return title;
	}

}
