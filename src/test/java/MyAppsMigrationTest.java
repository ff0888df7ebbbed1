/*
 * Runs the migration program's mxMain on a temporary tab-separated database file, then checks the
 * status it returns and the records left behind. Records are written here with "|" for readability
 * and turned into tabs before writing, then back after reading. The cases cover ownerships
 * becoming Has Members connections with roles, a user with no Person object giving -2, an existing
 * member kept as is, a property naming an unknown WU, and an unreadable file giving -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MyAppsMigration run through mxMain on a database file, its fields written here with "|".
 */
public class MyAppsMigrationTest
{
	/**
	 * Record prefixes. A record's fields after each prefix are the object's name and revision,
	 * then its own fields.
	 */
	private static final String CE = "bo|Computing Environment|";
	private static final String OWN = "ownership|Computing Environment|";
	private static final String HAS = "connection|Has Members|Computing Environment|";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path file;
	private int status;

	/* Runs the migration on a database of these records and returns the records after it */
	private List<String> migrate(String... records) throws Exception
	{
		// A new file for each call, so no test sees another's records.
		file = folder.newFile().toPath();
		Files.write(file, Arrays.asList(String.join("\n", records).replace('|', '\t')));
		status = new MyAppsMigration_mxJPO().mxMain(new Context(file.toString()), new String[0]);
		// split drops the trailing empty string that the file's last line break leaves.
		return Arrays.asList(new String(Files.readAllBytes(file)).replace('\t', '|').split("\n"));
	}

	@Test
	public void migratesOwnershipsWusAndProperties() throws Exception
	{
		final List<String> db = migrate(CE + "P1|1|Type=Platform|Linked Environment=W1", CE + "W1|1|Type=WU",
			"bo|Person|ann|-", "bo|Person|ben|-", "bo|Person|cid|-", "bo|Person|dan|-",
			OWN + "P1|1|-|ann_PRJ|read,modify,changeowner,promote,demote,create,show", OWN + "P1|1|-|ben_PRJ|read,show",
			OWN + "P1|1|-|cid_PRJ|read", OWN + "P1|1|-|dan_PRJ|show,read", "person|ann|preference_WHEREUSED=W1", "person|ben");

		assertEquals(0, status);
		// The test expects the role from the access list: the full set gives ADMIN, "read,show"
		// gives MEMBRE, "read" alone gives DENIED, and "show,read" gives a connection with no
		// role. ann's preference_WHEREUSED=W1 gives a MEMBRE connection to W1, then the property
		// is removed.
		assertTrue(db.containsAll(Arrays.asList(HAS + "P1|1|Person|ann|-|Role=ADMIN", HAS + "P1|1|Person|ben|-|Role=MEMBRE",
			HAS + "P1|1|Person|cid|-|Role=DENIED", HAS + "P1|1|Person|dan|-", HAS + "W1|1|Person|ann|-|Role=MEMBRE",
			CE + "W1|1|Type=WU|Display Name=environment.wu.name", "person|ann", "person|ben")));
		assertFalse(db.toString().contains("ownership"));
		// 2 environments, 4 persons, 5 connections and 2 person records make 13, with every
		// ownership gone.
		assertEquals(13, db.size());
	}

	@Test
	public void userWithoutPersonObjectAbortsItsPlatform() throws Exception
	{
		final List<String> db = migrate(CE + "P1|1|Type=Platform", CE + "P2|1|Type=Platform", "bo|Person|ann|-",
			OWN + "P1|1|-|ann_PRJ|read", OWN + "P1|1|-|ghost_PRJ|read", OWN + "P2|1|-|ann_PRJ|read");

		// ghost has no Person object, so P1 keeps both ownerships and gets no connection, while P2
		// is still migrated.
		assertEquals(-2, status);
		assertTrue(db.containsAll(Arrays.asList(OWN + "P1|1|-|ann_PRJ|read", OWN + "P1|1|-|ghost_PRJ|read",
			HAS + "P2|1|Person|ann|-|Role=DENIED")));
		assertFalse(db.toString().contains("P1|1|Person"));
	}

	@Test
	public void existingMemberKeepsItsMembershipAndLosesTheOwnership() throws Exception
	{
		final List<String> db = migrate(CE + "P1|1|Type=Platform", "bo|Person|ann|-", OWN + "P1|1|-|ann_PRJ|read",
			HAS + "P1|1|Person|ann|-|Role=ADMIN");

		// The exact list shows the ownership removed and the existing ADMIN connection neither
		// duplicated nor changed.
		assertEquals(Arrays.asList(CE + "P1|1|Type=Platform", "bo|Person|ann|-", HAS + "P1|1|Person|ann|-|Role=ADMIN"), db);
	}

	@Test
	public void propertyNamingNoWuIsDeletedWithNoMembership() throws Exception
	{
		final List<String> db = migrate(CE + "W1|1|Type=WU", "bo|Person|ann|-", "person|ann|preference_WHEREUSED=W9");

		// W9 names no environment, so the property is removed and no connection is made, while W1
		// still gets its Display Name.
		assertEquals(Arrays.asList(CE + "W1|1|Type=WU|Display Name=environment.wu.name", "bo|Person|ann|-", "person|ann"), db);
	}

	@Test
	public void unreadableDatabaseReturnsMinusOne() throws Exception
	{
		// The file doesn't exist, so the Context can't read it.
		assertEquals(-1, new MyAppsMigration_mxJPO().mxMain(new Context(folder.getRoot() + "/none.db"), new String[0]));
	}
}
