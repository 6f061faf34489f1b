/*
 * Drives a Swing client window as a user would, through WindowDriver, against one FileServer
 * started for the whole class: connecting, logging in, loading a local file, allocating it at the
 * server, writing, listing, reading and deleting chunks, then checking labels, lists and files on
 * disk. Subclasses give the window and a map from roles to field names, so the same tests run on
 * each client. Each test gets a fresh window and a fresh random local file; server files are
 * checked under storagePath relative to the working folder.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import static es.cyrirex.it.pervasive.aptel2014.client.WindowDriver.closeDialog;
import static es.cyrirex.it.pervasive.aptel2014.client.WindowDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The jobs of a client window, driven as its buttons drive it against a
 * FileServer started here. Both clients do the same jobs under their own
 * field names: each names its fields for the roles used here.
 */
public abstract class ClientWindowTest {

	/**
	 * Each test fails after 60 seconds, so a wait that never ends cannot hang the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Object window;
	WindowDriver ui;
	Map<String, String> field;
	File local;
	/**
	 * 2500 bytes, so 1 KByte chunks give two full chunks and a last one of 452 bytes.
	 */
	byte[] content = new byte[2500];

	/** Creates the client's window, as its main does */
	protected abstract Object newWindow() throws Exception;

	/** The window's field for each role */
	protected abstract Map<String, String> fields();

	@BeforeClass
	public static void startServer() throws Exception {
		WindowDriver.startServer();
	}

	@Before
	public void openWindow() throws Exception {
		// The window is built on the event dispatch thread while the test waits; checked
		// exceptions are wrapped because the Runnable cannot throw them.
		SwingUtilities.invokeAndWait(() -> {
			try {
				window = newWindow();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		ui = new WindowDriver(window);
		field = fields();
		// New random content for each test, written to local.bin in the temporary folder.
		new Random().nextBytes(content);
		local = tmp.newFile("local.bin");
		Files.write(local.toPath(), content);
	}

	void click(String role) throws Exception {
		ui.click(field.get(role));
	}

	boolean enabled(String role) {
		return ui.enabled(field.get(role));
	}

	String text(String role) {
		return ui.text(field.get(role));
	}

	/** The lines a list model shows */
	List<String> shown(String role) {
		// The role must name a DefaultListModel field; its elements are turned into strings.
		return Arrays.asList(Collections.list(ui.<DefaultListModel<?>>get(field.get(role)).elements()).stream()
				.map(Object::toString).toArray(String[]::new));
	}

	void connectAndLogin() throws Exception {
		ui.type(field.get("port"), "" + WindowDriver.port);
		click("connect");
		click("login");
		// The exit button becoming enabled is taken as the sign that the login went through.
		waitFor("the login", () -> enabled("exit"));
	}

	void chooseFile() throws Exception {
		ui.chooseFile(field.get("load"), local);
		// The size label showing 2500 marks the file as loaded.
		waitFor("the file", () -> text("fileSize").equals("" + content.length));
	}

	/** Loads the local file, types its path at the server and picks chunks of 1 KByte */
	void loadFile(String pathAtServer) throws Exception {
		chooseFile();
		ui.type(field.get("pathAtServer"), pathAtServer);
		ui.pick(field.get("chunkSize"), 2);
	}

	void allocate() throws Exception {
		click("allocate");
		// The readFromServer button becomes enabled once the allocation answer has arrived.
		waitFor("the file id", () -> enabled("readFromServer"));
	}

	/** Waits until every chunk in the lower list is answered, and tells whether all went OK */
	boolean allProcessedOk() throws Exception {
		// Lines end in " Pending" until answered; then the list must be non-empty and every line
		// end in " OK ", trailing space included.
		waitFor("the answers", () -> shown("processed").stream().noneMatch(line -> line.endsWith(" Pending")));
		List<String> lines = shown("processed");
		return !lines.isEmpty() && lines.stream().allMatch(line -> line.endsWith(" OK "));
	}

	/** The file handles of this process that are open on the file */
	static long handlesOn(File file) throws Exception {
		// Linux only: each entry of /proc/self/fd links to what that descriptor has open and is
		// compared with the file's resolved path. A descriptor closed during the listing throws
		// and is not counted.
		Path real = file.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (IOException gone) {
					return false;
				}
			}).count();
		}
	}

	void writeAllChunks() throws Exception {
		ui.selectAll(field.get("chunksToSendList"));
		click("write");
		assertTrue(allProcessedOk());
	}

	@Test
	public void connectToAPortWithNoServerShowsTheErrorAndLeavesConnectEnabled() throws Exception {
		// A free port is found and its socket closed before connecting, so nothing listens there.
		try (ServerSocket s = new ServerSocket(0)) {
			ui.type(field.get("port"), "" + s.getLocalPort());
		}
		// The click is queued rather than waited for, so this thread can go on and close the
		// dialog it opens.
		SwingUtilities.invokeLater(ui.<AbstractButton>get(field.get("connect"))::doClick);
		assertEquals("Cannot connect: Connection refused", closeDialog());
		assertTrue(enabled("connect"));
		assertFalse(enabled("login"));
	}

	@Test
	public void loginOpensTheSession() throws Exception {
		connectAndLogin();
		assertFalse(enabled("connect"));
		assertTrue(enabled("storageInfo"));
		assertTrue(enabled("fileList"));
	}

	@Test
	public void storageInfoFillsTheLabels() throws Exception {
		connectAndLogin();
		click("storageInfo");
		waitFor("the storage data", () -> text("total").equals("1000000"));
		// The server's total of 1000000 bytes must split exactly into used plus free.
		assertEquals(1000000, Long.parseLong(text("used")) + Long.parseLong(text("free")));
	}

	@Test
	public void loadedFileIsShownAndSplitInChunksWithTheirMd5() throws Exception {
		chooseFile();
		assertEquals(local.getAbsolutePath(), text("loadedPath"));
		assertTrue(ui.field(field.get("pathAtServer")).matches("/relative-\\d+/local\\.bin"));
		ui.pick(field.get("chunkSize"), 2);
		List<String> chunks = shown("chunksToSend");
		assertEquals(3, chunks.size());
		// Chunk 1 spans bytes 1024 to 2047, 1024 bytes, and shows the MD5 of exactly those bytes.
		assertTrue(chunks.get(1), chunks.get(1).contains("0000001024 : 0000002047  (1024)"));
		assertTrue(chunks.get(1).contains(DigestUtils.md5Hex(Arrays.copyOfRange(content, 1024, 2048))));
		// The last chunk, 2048 to 2499, holds 2500 - 2048 = 452 bytes.
		assertTrue(chunks.get(2), chunks.get(2).contains("0000002048 : 0000002499  (452)"));
	}

	@Test
	public void allocateWithNoFileLoadedShowsTheError() throws Exception {
		connectAndLogin();
		Component allocate = ui.get(field.get("allocate"));
		// The event goes straight to the window's listener with the allocate button as source,
		// without clicking the button; the file id must stay -1.
		SwingUtilities.invokeLater(() -> ((ActionListener) window).actionPerformed(
				new ActionEvent(allocate, ActionEvent.ACTION_PERFORMED, "")));
		assertEquals("Load a file to work with", closeDialog());
		assertEquals(-1, (int) ui.<Integer>get(field.get("fileId")));
	}

	@Test
	public void allocatedFileKeepsItsIdAndEveryWrittenChunkIsOk() throws Exception {
		connectAndLogin();
		loadFile("/jobs/write.bin");
		allocate();
		assertNotEquals(-1, (int) ui.<Integer>get(field.get("fileId")));
		writeAllChunks();
		// Written chunks land under storagePath/data followed by the path at the server.
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/data/jobs/write.bin").toPath()));
		// Every handle the client opened on the local file must be closed once the writes are
		// done.
		assertEquals(0, handlesOn(local));
	}

	@Test
	public void fileListShowsTheTreeAndSelectingAFileListsItsChunks() throws Exception {
		connectAndLogin();
		loadFile("/jobs/list/tree.bin");
		allocate();
		writeAllChunks();
		assertTrue(ui.selectInTree(field.get("fileList"), "tree.bin"));
		waitFor("the stored chunks", () -> shown("storedChunks").size() == 1);
		// The three written chunks are listed as one stored chunk covering all 2500 bytes.
		assertTrue(shown("storedChunks").get(0).contains("0000000000 : 0000002499"));
		assertTrue(text("chunksTitle").contains("/jobs/list/tree.bin"));
	}

	@Test
	public void readChunksAreWrittenIntoTheLocalStorage() throws Exception {
		connectAndLogin();
		loadFile("/jobs/read.bin");
		allocate();
		writeAllChunks();
		assertTrue(ui.selectInTree(field.get("fileList"), "read.bin"));
		ui.selectAll(field.get("storedChunksList"));
		click("readChunks");
		assertTrue(allProcessedOk());
		// Read chunks land under storagePath/tmpStorage plus the path at the server, and the file
		// is closed afterwards.
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/tmpStorage/jobs/read.bin").toPath()));
		assertEquals(0, handlesOn(new File("storagePath/tmpStorage/jobs/read.bin")));
	}

	@Test
	public void deletedFileLeavesTheServer() throws Exception {
		connectAndLogin();
		loadFile("/jobs/gone.bin");
		allocate();
		assertTrue(ui.selectInTree(field.get("fileList"), "gone.bin"));
		click("delete");
		// Deletion is checked first by the file leaving the disk, then by its absence from the
		// tree.
		waitFor("the delete", () -> !new File("storagePath/data/jobs/gone.bin").exists());
		assertFalse(ui.selectInTree(field.get("fileList"), "gone.bin"));
	}

	@Test
	public void testBlockReadsBackTheHashItWrote() throws Exception {
		connectAndLogin();
		loadFile("/jobs/block.bin");
		allocate();
		ui.type(field.get("localStart"), "100");
		// Both ends are inclusive: 100 to 1123 is 1024 bytes, hence copyOfRange up to 1124.
		ui.type(field.get("localEnd"), "1123");
		click("readLocal");
		assertEquals(DigestUtils.md5Hex(Arrays.copyOfRange(content, 100, 1124)), text("writtenHash"));
		click("sendToServer");
		assertTrue(allProcessedOk());
		click("readFromServer");
		// The hash of the block read back from the server must equal the hash of the block sent.
		waitFor("the hash read", () -> text("readHash").equals(text("writtenHash")));
	}

	@Test
	public void exitClosesTheSessionAndBringsBackConnect() throws Exception {
		connectAndLogin();
		click("exit");
		// After exit, connect is enabled again and the session buttons are disabled.
		waitFor("the exit", () -> enabled("connect"));
		assertFalse(enabled("storageInfo"));
		assertFalse(enabled("exit"));
	}
}
