/*
 * Runs the UserXMLValidator command line in a child JVM with this test's class path, against an
 * XML user file in a temporary folder, and compares what it prints. Before each test the file is
 * created and given two users. Each command is a separate run, so the file is the only state
 * carried from one command to the next.
 */
package es.cyrirex.it.gol.uservalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line of the XML user database, run as a user runs it.
 */
public class UserXMLValidatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String db;
	/**
	 * Exit code of the last run, set by run.
	 */
	int exitCode;

	/** Runs the tool on the database with the words given, and gives what it printed */
	String run(String... words) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
				UserXMLValidator.class.getName()));
		cmd.addAll(Arrays.asList(words));
		// Error output is merged in, so the compared text includes error messages.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		exitCode = p.waitFor();
		// Log lines starting with "[UserXMLValidator]" are dropped so comparisons see only the
		// answers.
		return out.replaceAll("\\[UserXMLValidator\\].*\n", "");
	}

	/**
	 * Puts the file path and "user" as the user element name before the words, and fails with the
	 * output as message unless the exit code is 0.
	 */
	String db(String... words) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList(db, "user"));
		all.addAll(Arrays.asList(words));
		String out = run(all.toArray(new String[0]));
		assertEquals(out, 0, exitCode);
		return out;
	}

	@Before
	public void newDatabase() throws Exception {
		db = new File(tmp.getRoot(), "users.xml").getPath();
		db("init");
		db("insert", "ana", "s2");
		db("insert", "bob", "pw");
	}

	@Test
	public void insertedUsersAreListedWithTheirProfiles() throws Exception {
		db("addprofile", "ana", "s2", "admin");
		db("addprofile", "ana", "s2", "dev");
		// One line per user in insertion order: name, password, then the profiles in the order
		// added.
		assertEquals("ana s2 admin dev\nbob pw\n", db("list"));
	}

	@Test
	public void checkAcceptsTheRightPasswordOnly() throws Exception {
		db("addprofile", "ana", "s2", "admin");
		assertEquals("User correctly authenticated.\nProfile: admin\n", db("check", "ana", "s2"));
		assertEquals("User NOT authenticated.\n", db("check", "ana", "bad"));
		// An unknown user gets the same answer as a wrong password.
		assertEquals("User NOT authenticated.\n", db("check", "nobody", "s2"));
	}

	@Test
	public void lookupsGivePasswordAndProfiles() throws Exception {
		db("addprofile", "bob", "pw", "ops");
		assertEquals("Passwd: pw\n", db("lookupPwd", "bob"));
		// The double space after "Profiles:" is part of the printed text.
		assertEquals("Profiles:  ops\n", db("lookupProfile", "bob"));
		// An unknown user prints null as its password.
		assertEquals("Passwd: null\n", db("lookupPwd", "nobody"));
	}

	@Test
	public void dropprofileModifyAndRemoveChangeTheDatabase() throws Exception {
		db("addprofile", "ana", "s2", "admin");
		db("addprofile", "ana", "s2", "dev");
		db("dropprofile", "ana", "s2", "admin");
		db("modify", "ana", "s2", "s3");
		db("remove", "bob");
		assertEquals("ana s3 dev\n", db("list"));
		assertTrue(db("check", "ana", "s3").startsWith("User correctly authenticated."));
	}

	@Test
	public void wrongPasswordChangesNothing() throws Exception {
		// Checked through run, not db, because these commands are judged by their message rather
		// than their exit code; the list afterwards shows nothing changed.
		assertTrue(run(db, "user", "addprofile", "ana", "bad", "admin").contains("Incorrect password."));
		assertTrue(run(db, "user", "modify", "ana", "bad", "new").contains("Incorrect password."));
		assertTrue(run(db, "user", "insert", "ana", "x").contains("already present"));
		assertEquals("ana s2\nbob pw\n", db("list"));
	}

	@Test
	public void elementNamesCanBeChosen() throws Exception {
		String other = new File(tmp.getRoot(), "staff.xml").getPath();
		// -u, -p and -f rename the username, password and profile elements, and "member" is the
		// user element; the file must then hold those names.
		run("-u", "login", "-p", "key", "-f", "role", other, "member", "init");
		run("-u", "login", "-p", "key", "-f", "role", other, "member", "insert", "eve", "k1");
		run("-u", "login", "-p", "key", "-f", "role", other, "member", "addprofile", "eve", "k1", "boss");
		String xml = new String(Files.readAllBytes(new File(other).toPath()));
		assertTrue(xml, xml.contains("<member>") && xml.contains("<login>eve</login>") && xml.contains("<key>k1</key>")
				&& xml.contains("<role>boss</role>"));
	}

	@Test
	public void tooFewWordsPrintTheManual() throws Exception {
		// The file and element name alone are too few words: the usage text is printed and the
		// exit code is 1.
		assertTrue(run(db, "user").startsWith("UserXMLValidator [-u usernameelement]"));
		assertEquals(1, exitCode);
	}
}
