/*
 * Parses XML from a file or a URL with XMLMgr, writes the document out and parses it again. The
 * main method takes an input path and an output path, or "-url" followed by a URL and an output
 * path. It also checks that an external entity in a DOCTYPE is not replaced by the text of the
 * file it names.
 */
package es.cyrirex.it.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLMgrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created in the temporary folder, which is removed after each test.
	 */
	File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void fileAndUrlAreParsedAndWrittenOutAgain() throws Exception {
		File in = write("in.xml", "<list><user><username>ana</username></user></list>");
		File out = new File(tmp.getRoot(), "out.xml");
		File fromUrl = new File(tmp.getRoot(), "url.xml");
		XMLMgr.main(new String[] { in.getPath(), out.getPath() });
		// The same input read through its file URI must give the same written text as when read by
		// path.
		XMLMgr.main(new String[] { "-url", in.toURI().toString(), fromUrl.getPath() });

		XMLMgr again = new XMLMgr();
		again.parseFile(out.getPath());
		// Nested lookup: the root's user child, then the text of that child's username element.
		assertEquals("ana", again.getRootElement().getChild("user").getChildText("username"));
		assertEquals(new String(Files.readAllBytes(out.toPath())), new String(Files.readAllBytes(fromUrl.toPath())));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileIsNotFound() throws Exception {
		new XMLMgr().parseFile(new File(tmp.getRoot(), "none.xml").getPath());
	}

	@Test
	public void externalEntityIsNotFetched() throws Exception {
		File secret = write("secret.txt", "SECRET");
		// The entity points at a local file URI; the written document must keep its doc element
		// but not the file's text.
		File in = write("ext.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE doc [ <!ENTITY ext SYSTEM \""
				+ secret.toURI() + "\"> ]>\n<doc>&ext;</doc>");
		XMLMgr xml = new XMLMgr();
		xml.parseFile(in.getPath());
		File out = new File(tmp.getRoot(), "ext-out.xml");
		xml.writeFile(out.getPath());
		String written = new String(Files.readAllBytes(out.toPath()));
		assertFalse(written.contains("SECRET"));
		assertTrue(written.contains("<doc>"));
	}
}
