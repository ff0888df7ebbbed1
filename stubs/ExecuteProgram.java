/* Stand-in for the Matrix server's part of `execute program NAME [args]`, which can't be had here. */
import java.util.Arrays;

import matrix.db.Context;

/**
 * Runs a program object on a database file: ExecuteProgram DATABASE NAME [args].
 */
public class ExecuteProgram
{
	/**
	 * Opens a Context on the database, creates NAME_mxJPO, calls mxMain and prints its status.
	 */
	public static void main(String[] args) throws Exception
	{
		final Object program = Class.forName(args[1] + "_mxJPO").getDeclaredConstructor().newInstance();
		final Object status = program.getClass().getMethod("mxMain", Context.class, String[].class)
			.invoke(program, new Context(args[0]), Arrays.copyOfRange(args, 2, args.length));
		System.out.println("status " + status);
	}
}
