package com.dassault_systemes.i3dx.appsmodel.matrix.admin;

/**
 * A product of the catalog.
 */
public class Product
{
	private final String name;
	private final String title;

	/**
	 * @param name the product name
	 * @param title its title
	 */
	public Product(String name, String title)
	{
		this.name = name;
		this.title = title;
	}

	/** The name. */
	public String getName()
	{
		return name;
	}

	/** The title. */
	public String getTitle()
	{
		return title;
	}
}
