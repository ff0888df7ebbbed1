/*
 * Runs the stats program's mxMain in verbose mode on a temporary database file while capturing
 * standard output. It then parses the XML report written to /tmp/MyAppsStats.xml and checks it
 * with XPath. The data has platform P1 linked to WU W1, and W2 linked to no platform. Licences are
 * held for the catalog product DES, for OLD, which is not in the catalog, and for SIM on W2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import matrix.db.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * MyAppsStats run through mxMain on a database file, its fields written here with "|".
 */
public class MyAppsStatsTest
{
	private static final String HAS = "connection|Has Members|Computing Environment|";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesTenantsProductsAndOrphanWus() throws Exception
	{
		final Path file = folder.newFile().toPath();
		Files.write(file, Arrays.asList(String.join("\n", "bo|Computing Environment|P1|1|Type=Platform|Linked Environment=W1",
			"bo|Computing Environment|W1|1|Type=WU", "bo|Computing Environment|W2|1|Type=WU", HAS + "P1|1|Person|ann|-|Role=ADMIN",
			HAS + "P1|1|Person|ben|-", HAS + "W1|1|Person|ann|-", HAS + "W2|1|Person|ben|-", "product|DES|Design",
			"product|SIM|Simulation", "license|P1|DES|10|3", "license|P1|OLD|2|0", "license|W2|SIM|1|1").replace('|', '\t')));
		final ByteArrayOutputStream trace = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		// Output is redirected so the verbose trace can be checked. The finally block puts
		// System.out back even when mxMain fails.
		System.setOut(new PrintStream(trace, true));
		try
		{
			assertEquals(0, new MyAppsStats_mxJPO().mxMain(new Context(file.toString()), new String[] { "-v" }));
		}
		finally
		{
			System.setOut(out);
		}

		final Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("/tmp/MyAppsStats.xml"));
		final XPath xpath = XPathFactory.newInstance().newXPath();
		// W1 is linked to P1 and so is not a tenant of its own, which leaves P1 and the orphan W2.
		assertEquals("2 P1 W2", xpath.evaluate("concat(//tenants/@total, ' ', //tenant[1]/@name, ' ', //tenant[2]/@name)", xml));
		// P1 declares ann and ben, W2 declares only ben.
		assertEquals("2 1", xpath.evaluate("concat(//tenant[1]/users/@declared, ' ', //tenant[2]/users/@declared)", xml));
		// Only DES is reported for P1: OLD is missing from the catalog. The 10 and 3 come from the
		// licence record, and associated is expected to equal the in-use count.
		assertEquals("1 DES Design 10 3 3", xpath.evaluate("concat(//tenant[1]/products/@total, ' ', //product/@name, ' ',"
			+ " //product/@description, ' ', //product/@enrolled, ' ', //product/@inuse, ' ', //product/@associated)", xml));
		// The test expects no products element for the orphan W2, though the file holds a SIM
		// licence on it.
		assertEquals("0", xpath.evaluate("count(//tenant[2]/products)", xml));
		assertTrue(trace.toString().contains("Verbose mode enabled"));
		// Expects the verbose trace to report P1's two declared users.
		assertTrue(trace.toString().contains("\tCounted 2 on this platform"));
		assertTrue(trace.toString().contains("Handle orphan wu environment W2"));
	}
}
