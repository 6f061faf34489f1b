/*
 * Zips a folder tree with ZipManager and checks the entry names, including that a file reachable
 * through a symbolic link is stored only once and that a given prefix is removed from entry names.
 */
package es.cyrirex.it.gol;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Names are sorted so tests can pick entries by index.
	 */
	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Two files, x.txt and a/b/y.txt, plus a link a/link to a/b, so y.txt can be reached by two
	 * paths.
	 */
	File tree(String name) throws Exception {
		File dir = tmp.newFolder(name);
		new File(dir, "a/b").mkdirs();
		Files.write(new File(dir, "x.txt").toPath(), "x".getBytes());
		Files.write(new File(dir, "a/b/y.txt").toPath(), "y".getBytes());
		// the same file reached twice
		Files.createSymbolicLink(new File(dir, "a/link").toPath(), new File(dir, "a/b").toPath());
		return dir;
	}

	@Test
	public void folderTreeIsZippedEachFileOnce() throws Exception {
		File dir = tree("tree");
		File zip = new File(tmp.getRoot(), "tree.zip");
		ZipManager.main(new String[] { dir.getPath(), zip.getPath() });
		List<String> names = entries(zip);
		// Two entries, not three: y.txt is stored once. Without a prefix names keep the folder
		// path as given, and x.txt sorts after the a/ path.
		assertEquals(2, names.size());
		assertEquals(dir.getPath() + "/x.txt", names.get(1));
	}

	@Test
	public void prefixIsCutFromEntryNames() throws Exception {
		// The folder name holds a dot, a space and brackets, so the prefix must be cut as plain
		// text.
		File dir = tree("v1.0 [a]");
		File zip = new File(tmp.getRoot(), "cut.zip");
		new ZipManager(dir.getPath() + "/").create(dir.getPath(), zip.getPath());
		List<String> names = entries(zip);
		assertEquals("x.txt", names.get(1));
		assertEquals(2, names.size());
		// Which of the two paths to y.txt is kept is not fixed.
		assertEquals(true, names.get(0).equals("a/b/y.txt") || names.get(0).equals("a/link/y.txt"));
	}
}
