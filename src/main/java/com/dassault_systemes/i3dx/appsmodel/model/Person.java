package com.dassault_systemes.i3dx.appsmodel.model;

/**
 * A person, with its Person business object.
 */
public class Person
{
	/** The business type of the persons. */
	public static final String TYPE = "Person";

	private final String name;

	/**
	 * @param name the person's name
	 */
	public Person(String name)
	{
		this.name = name;
	}

	/** The name. */
	public String getName()
	{
		return name;
	}
}
