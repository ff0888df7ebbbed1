package com.dassault_systemes.i3dx.appsmodel.matrix;

import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.HasMembers;
import com.dassault_systemes.i3dx.appsmodel.model.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The database access: transactions go to the Context, changes through MQL statements.
 */
public class Matrix
{
	private final Context context;

	/**
	 * @param context the server session
	 */
	public Matrix(Context context)
	{
		this.context = context;
	}

	/** The server session. */
	public Context getContext()
	{
		return context;
	}

	/** Starts a read-write transaction. */
	public void beginTransactionReadWrite() throws MatrixException
	{
		context.start(true);
	}

	/** Starts a read-only transaction. */
	public void beginTransactionReadOnly() throws MatrixException
	{
		context.start(false);
	}

	/** Commits the transaction. */
	public void commit() throws MatrixException
	{
		context.commit();
	}

	/** Aborts the transaction. */
	public void abort() throws MatrixException
	{
		context.abort();
	}

	/** Commits the transaction, false when it can't be. */
	public boolean commitWithCheck()
	{
		return context.commitWithCheck();
	}

	/**
	 * Writes the display name of the environment.
	 */
	public boolean update(ComputingEnvironment environment)
	{
		return MQLCommand.executeBool(context, new MQLStatement("modify bus $1 $2 $3 $4 $5", ComputingEnvironment.TYPE,
			environment.getName(), environment.getRevision(), "Display Name", environment.getDisplayName()));
	}

	/**
	 * Whether the person already is a member of the environment, whatever the role.
	 */
	public boolean exists(HasMembers members) throws MatrixException
	{
		final MQLFactory factory = new MQLFactory();

		/* One line a connected object: level, relationship, direction, type, name, revision */
		final String output = MQLCommand.execute(context, factory.expand()
			.businessobject(factory.businessobject(members.getEnvironment()))
			.from()
			.relationship(HasMembers.RELATIONSHIP)
			.build());

		for (final String line : output.split("\n"))
		{
			final String[] fields = line.split("\t");

			if(fields.length > 4 && fields[3].equals(Person.TYPE) && fields[4].equals(members.getPerson().getName()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Connects the person to the environment with its role, if set.
	 * 
	 * @return false when the connection can't be made, as when the person has no Person object
	 */
	public boolean connect(HasMembers members)
	{
		final ComputingEnvironment environment = members.getEnvironment();
		final List<String> args = new ArrayList<String>(Arrays.asList(HasMembers.RELATIONSHIP, ComputingEnvironment.TYPE,
			environment.getName(), environment.getRevision(), Person.TYPE, members.getPerson().getName()));
		String command = "add connection $1 from bus $2 $3 $4 to bus $5 $6 *";

		if(members.getRole() != null)
		{
			command += " $7 $8";
			args.add("Role");
			args.add(members.getRole().name());
		}

		return MQLCommand.executeBool(context, new MQLStatement(command, args.toArray(new String[0])));
	}
}
