import com.dassault_systemes.i3dx.appsmodel.matrix.MQLCommand;
import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.HasMembers;
import com.dassault_systemes.i3dx.appsmodel.model.Person;
import com.dassault_systemes.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.dassault_systemes.i3dx.appsmodel.model.util.PersonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Migrate the current users access from Project ownerships to environment memberships.
 * 
 * @app MyApps
 * @script
 */
public class MyAppsMigration_mxJPO
{
	/* These access strings must match exactly the ownership access strings returned by the Mx engine */
	public static final String ACCESS_ADMIN_CSV = "read,modify,changeowner,promote,demote,create,show";
	/**
	 * Compared with String.equals against the whole parsed value, so the order of the entries
	 * matters as well as their set.
	 */
	public static final String ACCESS_MEMBER_CSV = "read,show";
	public static final String ACCESS_DENIED_CSV = "read";
	
	/* Person property holding the name of the user's WU environment */
	private static final String PROPERTY_WHEREUSED_LICENSES = "preference_WHEREUSED";
	
	/* Parse computing environments */
	private static final Pattern computingEnvironmentPattern = Pattern
		    .compile("^businessobject\\sComputing\\sEnvironment\\s*(.+)\\s.*$");
	
	/* Parse ownerships */
	private static final Pattern ownershipPattern = Pattern
		    .compile("^ownership\\[-\\|(.+)_PRJ\\|\\]\\.access\\s*=\\s*(.*)$");
	
	/**
	 * Migrates the platform memberships, renames the WU environments and turns the users'
	 * WU property into a membership. Returns 0 on success, a negative value otherwise.
	 */
	public int mxMain(Context context, String[] args) throws Exception
	{
		// Each failed platform or WU subtracts 2 and a failed user commit subtracts 3, so one
		// failed platform plus a failed user step gives -5. Only a missing connection returns -1.
		int status = 0;

		// Returns before any transaction is opened, so nothing is changed.
		if(!context.isConnected())
		{
			return -1;
		}

		Matrix matrix = new Matrix(context);

		/* Fetch current platforms and Tenant environments in  one transaction */
		matrix.beginTransactionReadWrite();
		
		// These maps are a snapshot read once. Every later transaction reuses them, including the
		// WU lookup in the user step.
		final Map<String, ComputingEnvironment> ce = ComputingEnvironmentUtil.toMap(ComputingEnvironmentUtil.fetchAll(matrix));
		final Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.filter(ce, ComputingEnvironment.Type.Platform);
		final Map<String, ComputingEnvironment> wus = ComputingEnvironmentUtil.filter(ce, ComputingEnvironment.Type.WU);
			
		matrix.commit();

		/* Handle platform in one commited transaction a platform. A transaction is committed once a platform is at a correct state */
		/* See manageUsers doc */
		System.out.println("Handle platforms");
		
		for (final Map.Entry<String, ComputingEnvironment> platform : platforms.entrySet())
		{
			final String keyName = platform.getKey();
			
			System.out.println("Handle platform " + keyName);
			
			final ComputingEnvironment ec = platform.getValue();

			matrix.beginTransactionReadWrite();
			
			// manageUsers removes ownerships inside this same transaction, so aborting also
			// restores the ownerships of the users it had already handled.
			if(!manageUsers(matrix, ec))
			{
				/* An error occurs the platform cannot be commited in out of date state */
				System.err.println("manageUsers failed");
				
				matrix.abort();
				
				status -= 2;
			}			
			else if(!context.commitWithCheck())
			{
				// A platform whose commit fails is only counted. The loop still goes on to the
				// next platform.
				System.err.println("commit failed (platform "+keyName+")");
				
				status -= 2;
			}
		}

		System.out.println("Done handle platforms:" + status);
		
		System.out.println("Handle wus");
		
		for (final Map.Entry<String, ComputingEnvironment> wu : wus.entrySet())
		{
			final String keyName = wu.getKey();
			
			System.out.println("Handle wu " + keyName);

			final ComputingEnvironment ec = wu.getValue();

			matrix.beginTransactionReadWrite();
			
			/* Rename multi environment in tenant users Name */
			ec.setDisplayName("environment.wu.name");
			
			// Every WU gets the same display name value. The environment's key in the map is
			// unchanged.
			if(!matrix.update(ec))
			{
				System.err.println("wu update failed");
				
				matrix.abort();
				
				status -= 2;
			}
			else if(!context.commitWithCheck())
			{
				System.err.println("commit failed (wu "+keyName+")");
				
				status -= 2;
			}
		}

		System.out.println("Done handle wus:" + status);
		System.out.println("Handle users");

		// All persons are handled in one transaction, so a failed commit loses every membership
		// and property deletion of this step together.
		matrix.beginTransactionReadWrite();		
		
		/* This step runs once the WUs have been migrated */
		for (final Person person : PersonUtil.fetchAll(matrix))
		{ 
			// The property value is used as a key into the WU map. An unknown value still has its
			// property deleted, but no membership is created.
			final String wuName = PersonUtil.getPropertyValue(matrix, person, PROPERTY_WHEREUSED_LICENSES);
			
			if(wuName != null && !wuName.isEmpty())
			{
				/* Add this user has members of the associated multi environment */
				final ComputingEnvironment multitenant = wus.get(wuName);
				if(multitenant != null)
				{
					final HasMembers members = new HasMembers(person, multitenant);
					// The existence check keeps a rerun from creating a second membership.
					if(!matrix.exists(members))
					{
						members.setRole(HasMembers.Role.MEMBRE);
						matrix.connect(members);
					}
				}
				
				/* Clean single environment environment in people */
				PersonUtil.deletePropertyValue(matrix, person, PROPERTY_WHEREUSED_LICENSES);
			}
		}
		
		if(!matrix.commitWithCheck())
		{
			System.err.println("commit failed (users)");
			
			status -= 3;
		}

		System.out.println("Done "+status);

		return status;
	}


	/**
	 * Migrate the current project access to the cost center environment. This method is
	 * intended to run in a transaction opened by the caller, so that it can be canceled if
	 * an error occurs. The caller is responsible to the transaction and must commit the
	 * transaction only if this method succeed. Otherwise any other environment is already
	 * migrated and a following manual update has to be applied in order to get the system
	 * in a correct state.
	 * 
	 * @param matrix the database access
	 * @param entry the platform environment
	 * @return false if a membership connection failed
	 * @throws MatrixException 
	 * @throws MQLException 
	 */
	public static boolean manageUsers(Matrix matrix, ComputingEnvironment entry) throws MatrixException, MQLException
	{
		/* Process the users of this environment */
		for (final Map.Entry<String, String> user : getUsers(matrix, entry).entrySet())
		{
			/* Create the remain connection */
			final Person person = new Person(user.getKey());
			
			final HasMembers has = new HasMembers(person, entry);
			
			// An existing membership is kept as it is, whatever its role. The ownership below is
			// still removed.
			if(!matrix.exists(has))
			{
				final String access = user.getValue();
				
				if(access.equals(ACCESS_ADMIN_CSV))
				{
					has.setRole(HasMembers.Role.ADMIN);
				}
				
				if(access.equals(ACCESS_MEMBER_CSV))
				{
					has.setRole(HasMembers.Role.MEMBRE);
				}
				
				if(access.equals(ACCESS_DENIED_CSV))
				{
					has.setRole(HasMembers.Role.DENIED);
				}
				
				/* Note: This operation is reentrunt because it's doing nothing if the has members connection already exists.
				 * It means if the person have multiple project on the same tenant environment, he will not get the ADMIN role
				 * if only one of the project has been associated to him */
				if(!matrix.connect(has))
				{
					// Returns without removing the remaining ownerships. Ownerships removed for
					// earlier users stay in the open transaction until the caller commits or
					// aborts.
					return false;
				}
			}
						
			/* At this point, the appropriate membership has been created. No we remove the useless ownership */
			removeOwnership(matrix, entry, person.getName());
		}
		
		return true;
	}

	/**
	 * Fetch all users accesses on the given environment
	 * 
	 * @param matrix the database access
	 * @param entry the environment
	 * @return a map where key are user names and the value the ownership access
	 * @throws MatrixException 
	 */
	public static Map<String, String> getUsers(final Matrix matrix, final ComputingEnvironment entry) throws MatrixException
	{
		/* Fetch ownership */
		final MQLFactory factory = new MQLFactory();

		// Selects ownership.access on the environment object. The output holds one header line
		// followed by one line per ownership.
		final MQLStatement statement = factory.tempQuery(factory
			  .businessobject(entry))
			  .select(factory.select().add("ownership.access"))
			  .build();

		// Keyed by the name parsed from the header line, which must equal entry.getName() to be
		// found.
		final Map<String, Map<String, String>> result = parseByCE(MQLCommand.execute(matrix.getContext(), statement));

		/* Keep only the ownerships on the environment object itself */
		if(result.containsKey(entry.getName()))
		{
			return result.get(entry.getName());
		}

		// No section for this environment gives an empty map, and manageUsers then changes
		// nothing.
		return new HashMap<String, String>();
	}

	/**
	 * Private helper
	 * Get the user ownership on the different computing environments 
	 * 
	 * @param output
	 * @return A map where key are computing environment names and the value a map where key are user and the value the global ownership access value
	 */
	private static Map<String, Map<String, String>> parseByCE(String output)
	{
		final Map<String, Map<String, String>>  result = new HashMap<String, Map<String,String>>();
		
		String currentCE = null;

		// Each line is trimmed, which also drops a trailing carriage return. Empty output yields
		// one empty line that matches neither pattern, giving an empty map.
		for (final String line : output.trim().split("\n"))
		{
			final String trimmed = line.trim();

			final Matcher m1 = computingEnvironmentPattern.matcher(trimmed);
			final Matcher m2 = ownershipPattern.matcher(trimmed);

			// The header pattern is tried first, so a line matching both is taken as a header. The
			// greedy group stops at the last whitespace: "businessobject Computing Environment My
			// Env 1" gives "My Env".
			if (m1.find())
			{
				currentCE = m1.group(1);

				if (!result.containsKey(currentCE))
				{
					result.put(currentCE, new HashMap<String, String>());
				}
			}
			else if (m2.find())
			{
				// The "_PRJ" suffix is stripped: "ownership[-|u1_PRJ|].access = read,show" gives
				// user "u1" and access "read,show".
				final String user = m2.group(1);
				final String access = m2.group(2);

				// An ownership line seen before any header is filed under a null key, which
				// getUsers never looks up.
				if (!result.containsKey(currentCE))
				{
					result.put(currentCE, new HashMap<String, String>());
				}

				// A later line for the same user replaces the earlier access.
				result.get(currentCE).put(user, access);
			}
		}

	    return result;		
	}

	/**
	 * Removes the ownership of this user on the environment object itself. The result is
	 * ignored by the caller.
	 * 
	 * @param matrix the database access
	 * @param entry the environment
	 * @param userName the user whose ownership is removed
	 * @throws MatrixException 
	 */
	private static boolean removeOwnership(final Matrix matrix, final ComputingEnvironment entry, final String userName) throws MatrixException
	{
		/* Remove ownership */
		final MQLFactory factory = new MQLFactory();
		
		// Re-appends the suffix that parseByCE stripped from the user name.
		final MQLStatement statement = factory.modify()
			  .businessobject(factory.businessobject(entry))
			  .removeOwnership(userName+"_PRJ")
			  .build();
		
		return MQLCommand.executeBool(matrix.getContext(), statement);
	}
}
