package com.dassault_systemes.i3dx.appsmodel.licenses;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;

import matrix.util.MatrixException;

/**
 * The licence server.
 */
public final class DSLS
{
	private DSLS()
	{
	}

	/**
	 * The licence availability on the environment ("*" for all), as the server reports it: a line
	 * a product, with its name, total and in-use counts separated by tabs.
	 */
	public static String environment(Matrix matrix, String environment) throws MatrixException
	{
		return MQLCommand.execute(matrix.getContext(), new MQLStatement("list license environment $1", environment));
	}
}
