package com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory;

import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds MQL statements, their values kept apart as parameters.
 */
public class MQLFactory
{
	/**
	 * A statement, or a part of one, being built.
	 */
	public static class Builder
	{
		/* The words, with a $ where a value stands */
		private final StringBuilder words = new StringBuilder();
		private final List<String> args = new ArrayList<String>();

		private Builder word(String word)
		{
			words.append(' ').append(word);
			return this;
		}

		private Builder value(String value)
		{
			args.add(value);
			return word("$");
		}

		private Builder append(Builder part)
		{
			words.append(part.words);
			args.addAll(part.args);
			return this;
		}

		/** Appends a select part. */
		public Builder select(Builder select)
		{
			return append(select);
		}

		/** Adds a selectable to a select part. */
		public Builder add(String selectable)
		{
			return value(selectable);
		}

		/** Appends a business object part. */
		public Builder businessobject(Builder businessobject)
		{
			return append(businessobject);
		}

		/** Removes the ownership of the given project. */
		public Builder removeOwnership(String project)
		{
			return word("remove ownership project").value(project);
		}

		/** The expression to evaluate. */
		public Builder expression(String expression)
		{
			return word("expression").value(expression);
		}

		/** Starts the criteria the expression is evaluated on. */
		public Builder on()
		{
			return word("on");
		}

		/** The criteria, which follow "on" with no keyword of their own. */
		public Builder criteria()
		{
			return this;
		}

		/** Appends an expand part. */
		public Builder expand(Builder expand)
		{
			return append(expand);
		}

		/** Expands the connections from the business object. */
		public Builder from()
		{
			return word("from");
		}

		/** The relationship to expand. */
		public Builder relationship(String relationship)
		{
			return word("relationship").value(relationship);
		}

		/** The statement, its values numbered $1, $2... in order. */
		public MQLStatement build()
		{
			final String[] parts = words.toString().trim().split("\\$", -1);
			final StringBuilder command = new StringBuilder(parts[0]);

			for (int i = 1; i < parts.length; i++)
			{
				command.append('$').append(i).append(parts[i]);
			}

			return new MQLStatement(command.toString(), args.toArray(new String[0]));
		}
	}

	/** A temp query on the business objects of the given part. */
	public Builder tempQuery(Builder businessobject)
	{
		return new Builder().word("temp query").append(businessobject);
	}

	/** The business object of the environment. */
	public Builder businessobject(ComputingEnvironment environment)
	{
		return new Builder().word("bus").value(ComputingEnvironment.TYPE).value(environment.getName()).value(environment.getRevision());
	}

	/** A select part. */
	public Builder select()
	{
		return new Builder().word("select");
	}

	/** A modify statement. */
	public Builder modify()
	{
		return new Builder().word("modify");
	}

	/** An evaluate statement. */
	public Builder evaluate()
	{
		return new Builder().word("evaluate");
	}

	/** An expand part. */
	public Builder expand()
	{
		return new Builder().word("expand");
	}
}
