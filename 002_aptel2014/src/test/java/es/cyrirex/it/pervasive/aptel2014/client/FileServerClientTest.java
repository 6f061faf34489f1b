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
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;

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
 * The window driven as its buttons drive it, against a FileServer started here.
 */
public class FileServerClientTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FileServerClient window;
	WindowDriver ui;
	File local;
	byte[] content = new byte[2500];

	@BeforeClass
	public static void startServer() throws Exception {
		WindowDriver.startServer();
	}

	@Before
	public void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				window = new FileServerClient();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		ui = new WindowDriver(window);
		new Random().nextBytes(content);
		local = tmp.newFile("local.bin");
		Files.write(local.toPath(), content);
	}

	void connectAndLogin() throws Exception {
		ui.type("tfPort", "" + WindowDriver.port);
		ui.click("connect");
		ui.click("login");
		waitFor("the login", () -> ui.enabled("btnExit"));
	}

	void chooseFile() throws Exception {
		ui.chooseFile("btnLoadFile", local);
		waitFor("the file", () -> ui.text("size").equals("" + content.length));
	}

	/** Loads the local file, types its path at the server and picks chunks of 1 KByte */
	void loadFile(String pathAtServer) throws Exception {
		chooseFile();
		ui.type("textField", pathAtServer);
		ui.pick("chunkSize", 2);
	}

	void allocate() throws Exception {
		ui.click("btnAllocateSpace");
		waitFor("the file id", () -> ui.enabled("btnReadChunkFrom"));
	}

	/** Waits until every chunk in the lower list is answered, and tells whether all went OK */
	boolean allProcessedOk() throws Exception {
		DefaultListModel<ChunkLog> done = ui.get("sentChunksList");
		waitFor("the answers", () -> {
			for (Enumeration<ChunkLog> e = done.elements(); e.hasMoreElements();) {
				ChunkLog log = e.nextElement();
				if (!log.successful && !log.failed) {
					return false;
				}
			}
			return true;
		});
		for (Enumeration<ChunkLog> e = done.elements(); e.hasMoreElements();) {
			if (!e.nextElement().toString().endsWith(" OK ")) {
				return false;
			}
		}
		return !done.isEmpty();
	}

	void writeAllChunks() throws Exception {
		ui.selectAll("chunkEntries");
		ui.click("btnWriteSelectedChunks");
		assertTrue(allProcessedOk());
	}

	@Test
	public void connectToAPortWithNoServerLeavesConnectEnabled() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			ui.type("tfPort", "" + s.getLocalPort());
		}
		ui.click("connect");
		assertTrue(ui.enabled("connect"));
		assertFalse(ui.enabled("login"));
	}

	@Test
	public void loginOpensTheSession() throws Exception {
		connectAndLogin();
		assertFalse(ui.enabled("connect"));
		assertTrue(ui.enabled("btnStorageInfo"));
		assertTrue(ui.enabled("btnFileList"));
	}

	@Test
	public void storageInfoFillsTheLabels() throws Exception {
		connectAndLogin();
		ui.click("btnStorageInfo");
		waitFor("the storage data", () -> ui.text("totalSpace").equals("1000000"));
		long used = Long.parseLong(ui.text("usedSpace"));
		assertEquals(1000000, used + Long.parseLong(ui.text("freeSpace")));
	}

	@Test
	public void loadedFileIsShownAndSplitInChunksWithTheirMd5() throws Exception {
		chooseFile();
		assertEquals(local.getAbsolutePath(), ui.text("localPath"));
		assertTrue(ui.field("textField").matches("/relative-\\d+/local\\.bin"));
		ui.pick("chunkSize", 2);
		DefaultListModel<ChunkLog> chunks = ui.get("availableChunksList");
		assertEquals(3, chunks.size());
		assertEquals(2048, chunks.get(2).getStart());
		assertEquals(2499, chunks.get(2).getEnd());
		assertEquals(DigestUtils.md5Hex(Arrays.copyOfRange(content, 1024, 2048)), chunks.get(1).getContentHash());
	}

	@Test
	public void allocateWithNoFileLoadedShowsTheError() throws Exception {
		connectAndLogin();
		Component allocate = ui.get("btnAllocateSpace");
		SwingUtilities.invokeLater(() -> window.actionPerformed(new ActionEvent(allocate, ActionEvent.ACTION_PERFORMED, "")));
		assertEquals("Load a file to work with", closeDialog());
		assertEquals(-1, ui.<Integer>get("token").intValue());
	}

	@Test
	public void allocatedFileKeepsItsIdAndEveryWrittenChunkIsOk() throws Exception {
		connectAndLogin();
		loadFile("/t002/write.bin");
		allocate();
		assertNotEquals(-1, ui.<Integer>get("token").intValue());
		writeAllChunks();
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/data/t002/write.bin").toPath()));
	}

	@Test
	public void fileListShowsTheTreeAndSelectingAFileListsItsChunks() throws Exception {
		connectAndLogin();
		loadFile("/t002/list/tree.bin");
		allocate();
		writeAllChunks();
		assertTrue(ui.selectInTree("btnFileList", "tree.bin"));
		DefaultListModel<ChunkLog> stored = ui.get("chunkEntries2");
		waitFor("the stored chunks", () -> stored.size() == 1);
		assertEquals(0, stored.get(0).getStart());
		assertEquals(2499, stored.get(0).getEnd());
		assertTrue(ui.text("chunkTitle").contains("/t002/list/tree.bin"));
	}

	@Test
	public void readChunksAreWrittenIntoTheLocalStorage() throws Exception {
		connectAndLogin();
		loadFile("/t002/read.bin");
		allocate();
		writeAllChunks();
		assertTrue(ui.selectInTree("btnFileList", "read.bin"));
		ui.selectAll("chunkTitle2");
		ui.click("btnNewButton1");
		assertTrue(allProcessedOk());
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/tmpStorage/t002/read.bin").toPath()));
	}

	@Test
	public void deletedFileLeavesTheServer() throws Exception {
		connectAndLogin();
		loadFile("/t002/gone.bin");
		allocate();
		assertTrue(ui.selectInTree("btnFileList", "gone.bin"));
		ui.click("btnDelete");
		waitFor("the delete", () -> !new File("storagePath/data/t002/gone.bin").exists());
		assertFalse(ui.selectInTree("btnFileList", "gone.bin"));
	}

	@Test
	public void testBlockReadsBackTheHashItWrote() throws Exception {
		connectAndLogin();
		loadFile("/t002/block.bin");
		allocate();
		ui.type("textField_1", "100");
		ui.type("textField_2", "1123");
		ui.click("btnReadLocalFileChunk");
		assertEquals(DigestUtils.md5Hex(Arrays.copyOfRange(content, 100, 1124)), ui.text("writtenDataHash"));
		ui.click("btnSendToServer");
		assertTrue(allProcessedOk());
		ui.click("btnReadChunkFrom");
		waitFor("the hash read", () -> ui.text("readDataHash").equals(ui.text("writtenDataHash")));
	}

	@Test
	public void exitClosesTheSessionAndBringsBackConnect() throws Exception {
		connectAndLogin();
		ui.click("btnExit");
		waitFor("the exit", () -> ui.enabled("connect"));
		assertFalse(ui.enabled("btnStorageInfo"));
		assertFalse(ui.enabled("btnExit"));
	}
}
