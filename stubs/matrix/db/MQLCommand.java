/* Stand-in for the Matrix server's Java API, which can't be had here: runs the MQL command forms
 * that the model library sends against the context's database; any other command fails. */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * One MQL command and its answer.
 */
public class MQLCommand
{
	/* A select on an attribute or a property */
	private static final Pattern selectPattern = Pattern.compile("^(?:attribute|property)\\[(.+)\\](?:\\.value)?$");

	private String result = "";
	private String error = "";

	/**
	 * Runs the command, its $1, $2... words taking the values of args.
	 * 
	 * @return whether it succeeded
	 */
	public boolean executeCommand(Context context, String command, String... args)
	{
		result = "";
		error = "";
		try
		{
			final List<String> words = new ArrayList<String>();
			for (final String word : command.trim().split("\\s+"))
			{
				words.add(word.matches("\\$\\d+") ? args[Integer.parseInt(word.substring(1)) - 1] : word);
			}
			if(!context.isConnected())
			{
				throw new MatrixException("not connected");
			}
			result = run(context, words);
			return true;
		}
		catch(MatrixException | RuntimeException e)
		{
			error = "Error: " + e.getMessage();
			return false;
		}
	}

	/**
	 * The output of the last command.
	 */
	public String getResult()
	{
		return result;
	}

	/**
	 * The error of the last command.
	 */
	public String getError()
	{
		return error;
	}

	private static String run(Context context, List<String> w) throws MatrixException
	{
		final StringBuilder out = new StringBuilder();
		if(is(w, "temp query bus ? ? ? select ..."))
		{
			for (final List<String> bo : find(context, "bo", w.subList(3, 6)))
			{
				out.append("businessobject ").append(String.join(" ", bo.subList(1, 4))).append('\n');
				for (final String select : w.subList(7, w.size()))
				{
					if(!select.equals("ownership.access"))
					{
						out.append("    ").append(select).append(" = ").append(value(bo, 4, select)).append('\n');
						continue;
					}
					for (final List<String> o : find(context, "ownership", bo.subList(1, 4)))
					{
						out.append("    ownership[").append(o.get(4)).append('|').append(o.get(5)).append("|].access = ").append(o.get(6)).append('\n');
					}
				}
			}
		}
		else if(is(w, "expand bus ? ? ? from relationship ?"))
		{
			for (final List<String> c : find(context, "connection", Arrays.asList(w.get(7), w.get(2), w.get(3), w.get(4))))
			{
				out.append("1\t").append(c.get(1)).append("\tto\t").append(String.join("\t", c.subList(5, 8))).append('\n');
			}
		}
		else if(is(w, "evaluate expression ? on expand ...") && w.get(2).equals("count TRUE"))
		{
			final String expanded = run(context, w.subList(4, w.size()));
			out.append(expanded.length() - expanded.replace("\n", "").length());
		}
		else if(is(w, "list person"))
		{
			for (final List<String> person : find(context, "person", w.subList(2, 2)))
			{
				out.append(person.get(1)).append('\n');
			}
		}
		else if(is(w, "print person ? select ? dump"))
		{
			out.append(value(one(context, "person", w.subList(2, 3)), 2, w.get(4)));
		}
		else if(is(w, "list product select title"))
		{
			for (final List<String> product : find(context, "product", w.subList(2, 2)))
			{
				out.append(String.join("\t", product.subList(1, 3))).append('\n');
			}
		}
		else if(is(w, "list license environment ?"))
		{
			for (final List<String> license : find(context, "license", w.subList(3, 4)))
			{
				out.append(String.join("\t", license.subList(2, 5))).append('\n');
			}
		}
		else if(!context.update && w.get(0).matches("modify|add"))
		{
			throw new MatrixException("no read-write transaction");
		}
		else if(is(w, "modify bus ? ? ? remove ownership project ?"))
		{
			one(context, "bo", w.subList(2, 5));
			context.records.removeAll(find(context, "ownership", Arrays.asList(w.get(2), w.get(3), w.get(4), "*", w.get(8))));
		}
		else if(is(w, "modify bus ? ? ? ? ?"))
		{
			final List<String> bo = one(context, "bo", w.subList(2, 5));
			remove(bo, 4, w.get(5));
			bo.add(w.get(5) + "=" + w.get(6));
		}
		else if(is(w, "modify person ? remove property ?"))
		{
			remove(one(context, "person", w.subList(2, 3)), 2, w.get(5));
		}
		else if(is(w, "add connection ? from bus ? ? ? to bus ? ? ? ..."))
		{
			final List<String> c = new ArrayList<String>(Arrays.asList("connection", w.get(2)));
			c.addAll(one(context, "bo", w.subList(5, 8)).subList(1, 4));
			c.addAll(one(context, "bo", w.subList(10, 13)).subList(1, 4));
			for (int i = 13; i + 1 < w.size(); i += 2)
			{
				c.add(w.get(i) + "=" + w.get(i + 1));
			}
			context.records.add(c);
		}
		else
		{
			throw new MatrixException("unknown command " + w);
		}
		return out.toString();
	}

	/* Whether the words have the given form: "?" stands for any word, a last "..." for any words */
	private static boolean is(List<String> w, String form)
	{
		final List<String> f = Arrays.asList(form.split(" "));
		final boolean rest = f.get(f.size() - 1).equals("...");
		final int n = rest ? f.size() - 1 : f.size();
		boolean match = rest ? w.size() >= n : w.size() == n;
		for (int i = 0; match && i < n; i++)
		{
			match = f.get(i).equals("?") || f.get(i).equals(w.get(i));
		}
		return match;
	}

	/* The records of this kind whose first fields match the patterns ("*" matches any value) */
	private static List<List<String>> find(Context context, String kind, List<String> patterns)
	{
		final List<List<String>> found = new ArrayList<List<String>>();
		for (final List<String> record : context.records)
		{
			boolean match = record.get(0).equals(kind) && record.size() > patterns.size();
			for (int i = 0; match && i < patterns.size(); i++)
			{
				match = patterns.get(i).equals("*") || patterns.get(i).equals(record.get(i + 1));
			}
			if(match)
			{
				found.add(record);
			}
		}
		return found;
	}

	/* The first record found, an error when there is none */
	private static List<String> one(Context context, String kind, List<String> patterns) throws MatrixException
	{
		final List<List<String>> found = find(context, kind, patterns);
		if(found.isEmpty())
		{
			throw new MatrixException(kind + " " + patterns + " does not exist");
		}
		return found.get(0);
	}

	/* The value of an attribute or property select, held in the name=value fields from the given index on */
	private static String value(List<String> record, int from, String select) throws MatrixException
	{
		final Matcher m = selectPattern.matcher(select);
		if(!m.find())
		{
			throw new MatrixException("unknown select " + select);
		}
		final String key = m.group(1) + "=";
		for (final String field : record.subList(from, record.size()))
		{
			if(field.startsWith(key))
			{
				return field.substring(key.length());
			}
		}
		return "";
	}

	/* Removes the name=value fields of this name, from the given index on */
	private static void remove(List<String> record, int from, String name)
	{
		record.subList(from, record.size()).removeIf(field -> field.startsWith(name + "="));
	}
}
