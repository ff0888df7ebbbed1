/*
 * Reads every Computing Environment business object with one temp query that selects its Type and
 * Linked Environment attributes, and parses the answer into ComputingEnvironment objects in the
 * order the server lists them. toMap then keys that list by name, and filter keeps the entries of
 * one kind. Both return new LinkedHashMaps, so list order carries through and the input is left
 * unchanged. Only fetchAll needs the server; the other two work on what it returned.
 */
package com.dassault_systemes.i3dx.appsmodel.model.util;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * Reads and sorts the computing environments.
 */
public final class ComputingEnvironmentUtil
{
	/**
	 * Prefix of each header line; cutting its length off leaves "name revision".
	 */
	private static final String HEADER = "businessobject " + ComputingEnvironment.TYPE + " ";

	private ComputingEnvironmentUtil()
	{
	}

	/**
	 * All the computing environments.
	 */
	public static List<ComputingEnvironment> fetchAll(Matrix matrix) throws MatrixException
	{
		/* Three lines an environment: its header, then its Type and Linked Environment */
		final String[] lines = MQLCommand.execute(matrix.getContext(), new MQLStatement("temp query bus $1 * * select $2 $3",
			ComputingEnvironment.TYPE, "attribute[Type]", "attribute[Linked Environment]")).split("\n");
		final List<ComputingEnvironment> environments = new ArrayList<ComputingEnvironment>();

		// Steps over three-line groups, and the i + 2 bound drops a trailing incomplete group. An
		// empty answer splits to a single empty string, so it yields no environments. The parse
		// relies on exactly two select lines an object, Type first.
		for (int i = 0; i + 2 < lines.length; i += 3)
		{
			// Splitting at the last space keeps a name with spaces whole: "My Env 1" gives name
			// "My Env" and revision "1".
			final String header = lines[i].substring(HEADER.length());
			final int space = header.lastIndexOf(' ');

			// Type.valueOf throws IllegalArgumentException for any Type value other than Platform
			// or WU, an empty one included.
			environments.add(new ComputingEnvironment(header.substring(0, space), header.substring(space + 1),
				ComputingEnvironment.Type.valueOf(value(lines[i + 1])), value(lines[i + 2])));
		}

		return environments;
	}

	/* The value of a "select = value" line */
	private static String value(String line)
	{
		// With no '=' indexOf gives -1, so the whole trimmed line comes back.
		return line.substring(line.indexOf('=') + 1).trim();
	}

	/**
	 * The environments by name.
	 */
	public static Map<String, ComputingEnvironment> toMap(List<ComputingEnvironment> environments)
	{
		final Map<String, ComputingEnvironment> map = new LinkedHashMap<String, ComputingEnvironment>();

		for (final ComputingEnvironment environment : environments)
		{
			// A duplicate name replaces the value but keeps the key where it first appeared.
			map.put(environment.getName(), environment);
		}

		return map;
	}

	/**
	 * The environments of the map that are of the given type.
	 */
	public static Map<String, ComputingEnvironment> filter(Map<String, ComputingEnvironment> environments, ComputingEnvironment.Type type)
	{
		final Map<String, ComputingEnvironment> filtered = new LinkedHashMap<String, ComputingEnvironment>();

		for (final Map.Entry<String, ComputingEnvironment> entry : environments.entrySet())
		{
			if(entry.getValue().getType() == type)
			{
				filtered.put(entry.getKey(), entry.getValue());
			}
		}

		return filtered;
	}
}
