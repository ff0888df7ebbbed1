/* Stand-in for the Matrix server's Java API, which can't be had here: a session on a database kept
 * in one plain-text file, one record a line, its fields separated by tabs (see stubs/sample.db). */
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;

/**
 * A session on the database file, with its transactions.
 */
public class Context
{
	private final Path file;
	/* The records, null when the file can't be read */
	List<List<String>> records;
	/* The records as the open transaction found them, null when none is open */
	private List<List<String>> saved;
	/* Whether the open transaction may change the database */
	boolean update;

	/**
	 * Opens a session on the given database file.
	 */
	public Context(String file)
	{
		this.file = Paths.get(file);
		try
		{
			records = new ArrayList<List<String>>();
			for (final String line : Files.readAllLines(this.file, StandardCharsets.UTF_8))
			{
				records.add(new ArrayList<String>(Arrays.asList(line.split("\t", -1))));
			}
		}
		catch(IOException e)
		{
			records = null;
		}
	}

	/**
	 * Whether the database file could be read.
	 */
	public boolean isConnected()
	{
		return records != null;
	}

	/**
	 * Starts a transaction, read-write when update is true.
	 */
	public void start(boolean update) throws MatrixException
	{
		if(!isConnected())
		{
			throw new MatrixException("not connected");
		}
		saved = new ArrayList<List<String>>();
		for (final List<String> record : records)
		{
			saved.add(new ArrayList<String>(record));
		}
		this.update = update;
	}

	/**
	 * Commits the open transaction, writing the file back.
	 */
	public void commit() throws MatrixException
	{
		if(!commitWithCheck())
		{
			throw new MatrixException("commit failed");
		}
	}

	/**
	 * Commits the open transaction. A commit that fails puts back the state the transaction
	 * started from.
	 * 
	 * @return false when no transaction is open or the file can't be written
	 */
	public boolean commitWithCheck()
	{
		if(saved == null)
		{
			return false;
		}
		try
		{
			if(update)
			{
				final List<String> lines = new ArrayList<String>();
				for (final List<String> record : records)
				{
					lines.add(String.join("\t", record));
				}
				Files.write(file, lines, StandardCharsets.UTF_8);
			}
			saved = null;
			update = false;
			return true;
		}
		catch(IOException e)
		{
			abort();
			return false;
		}
	}

	/**
	 * Puts back the state the open transaction started from.
	 */
	public void abort()
	{
		if(saved != null)
		{
			records = saved;
		}
		saved = null;
		update = false;
	}
}
