package com.dassault_systemes.i3dx.appsmodel.matrix;

import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;

import matrix.db.Context;

/**
 * Runs MQL statements on the server.
 */
public final class MQLCommand
{
	private MQLCommand()
	{
	}

	/**
	 * Runs the statement and returns its output, trimmed.
	 * 
	 * @throws MQLException with the server's error when the command fails
	 */
	public static String execute(Context context, MQLStatement statement) throws MQLException
	{
		final matrix.db.MQLCommand command = new matrix.db.MQLCommand();

		if(!command.executeCommand(context, statement.getCommand(), statement.getArgs()))
		{
			throw new MQLException(command.getError());
		}

		return command.getResult().trim();
	}

	/**
	 * Runs the statement and returns whether it succeeded.
	 */
	public static boolean executeBool(Context context, MQLStatement statement)
	{
		return new matrix.db.MQLCommand().executeCommand(context, statement.getCommand(), statement.getArgs());
	}
}
