/* Stand-in for the Matrix server's Java API, which can't be had here: its checked exception. */
package matrix.util;

/**
 * Error reported by the Matrix server.
 */
public class MatrixException extends Exception
{
	/**
	 * @param message the server's error
	 */
	public MatrixException(String message)
	{
		super(message);
	}
}
