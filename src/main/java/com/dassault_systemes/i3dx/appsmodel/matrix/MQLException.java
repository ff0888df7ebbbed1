package com.dassault_systemes.i3dx.appsmodel.matrix;

import matrix.util.MatrixException;

/**
 * An MQL command that failed, with the server's error.
 */
public class MQLException extends MatrixException
{
	/**
	 * @param message the server's error
	 */
	public MQLException(String message)
	{
		super(message);
	}
}
