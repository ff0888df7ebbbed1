/*
 * Wraps three person commands: listing every person name, printing one property value, and
 * removing a property. The two reads throw MQLException when the server reports an error, while
 * the deletion turns any failure into false and discards the error text.
 */
package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.model.Person;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Reads the persons and their properties.
 */
public final class PersonUtil
{
	private PersonUtil()
	{
	}

	/**
	 * All the persons.
	 */
	public static List<Person> fetchAll(Matrix matrix) throws MatrixException
	{
		final List<Person> persons = new ArrayList<Person>();

		for (final String name : MQLCommand.execute(matrix.getContext(), new MQLStatement("list person")).split("\n"))
		{
			// Skips blank lines, so an empty answer (trimmed by MQLCommand.execute) gives an empty
			// list.
			if(!name.isEmpty())
			{
				persons.add(new Person(name));
			}
		}

		return persons;
	}

	/**
	 * The value of the person's property, empty when it has none.
	 */
	public static String getPropertyValue(Matrix matrix, Person person, String property) throws MatrixException
	{
		// The select is sent as one parameter, e.g. "property[preference_WHEREUSED].value"; the
		// answer is trimmed.
		return MQLCommand.execute(matrix.getContext(), new MQLStatement("print person $1 select $2 dump", person.getName(),
			"property[" + property + "].value"));
	}

	/**
	 * Deletes the person's property.
	 */
	public static boolean deletePropertyValue(Matrix matrix, Person person, String property)
	{
		return MQLCommand.executeBool(matrix.getContext(), new MQLStatement("modify person $1 remove property $2", person.getName(), property));
	}
}
