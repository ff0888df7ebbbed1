package com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory;

/**
 * An MQL command with $1, $2... placeholders, and the values they stand for.
 */
public class MQLStatement
{
	private final String command;
	private final String[] args;

	/**
	 * @param command the command, its values written $1, $2...
	 * @param args the values, in the order of their numbers
	 */
	public MQLStatement(String command, String... args)
	{
		this.command = command;
		this.args = args;
	}

	/**
	 * The command with its placeholders.
	 */
	public String getCommand()
	{
		return command;
	}

	/**
	 * The values of the placeholders.
	 */
	public String[] getArgs()
	{
		return args;
	}
}
