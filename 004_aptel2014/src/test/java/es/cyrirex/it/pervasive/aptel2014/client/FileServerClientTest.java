package es.cyrirex.it.pervasive.aptel2014.client;

import static es.cyrirex.it.pervasive.aptel2014.client.WindowDriver.closeDialog;
import static es.cyrirex.it.pervasive.aptel2014.client.WindowDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
		ui.type("tbPort", "" + WindowDriver.port);
		ui.click("btnConnect");
		ui.click("btnLogin");
		waitFor("the login", () -> ui.enabled("btnExit"));
	}

	void chooseFile() throws Exception {
		ui.chooseFile("btnLoadFile", local);
		waitFor("the file", () -> ui.text("lblFileSize").equals("" + content.length));
	}

	/** Loads the local file, types its path at the server and picks chunks of 1 KByte */
	void loadFile(String pathAtServer) throws Exception {
		chooseFile();
		ui.type("tbPathAtServer", pathAtServer);
		ui.pick("comboBoxChunkSize", 2);
	}

	void allocate() throws Exception {
		ui.click("btnAllocateFile");
		waitFor("the file id", () -> ui.enabled("btnReadChunkFrom"));
	}

	/** Waits until every chunk in the lower list is answered, and tells whether all went OK */
	boolean allProcessedOk() throws Exception {
		DefaultListModel<ChunkRepresentation> done = ui.get("chunkListProcessedModel");
		waitFor("the answers", () -> {
			for (Enumeration<ChunkRepresentation> e = done.elements(); e.hasMoreElements();) {
				ChunkRepresentation cr = e.nextElement();
				if (!cr.success && !cr.error) {
					return false;
				}
			}
			return true;
		});
		for (Enumeration<ChunkRepresentation> e = done.elements(); e.hasMoreElements();) {
			if (!e.nextElement().toString().endsWith(" OK ")) {
				return false;
			}
		}
		return !done.isEmpty();
	}

	void writeAllChunks() throws Exception {
		ui.selectAll("chunkListToSend");
		ui.click("btnSendChunks");
		assertTrue(allProcessedOk());
	}

	@Test
	public void connectToAPortWithNoServerLeavesConnectEnabled() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			ui.type("tbPort", "" + s.getLocalPort());
		}
		ui.click("btnConnect");
		assertTrue(ui.enabled("btnConnect"));
		assertFalse(ui.enabled("btnLogin"));
	}

	@Test
	public void loginOpensTheSession() throws Exception {
		connectAndLogin();
		assertFalse(ui.enabled("btnConnect"));
		assertTrue(ui.enabled("btnGetStorageInfo"));
		assertTrue(ui.enabled("btnGetFileList"));
	}

	@Test
	public void storageInfoFillsTheLabels() throws Exception {
		connectAndLogin();
		ui.click("btnGetStorageInfo");
		waitFor("the storage data", () -> ui.text("lblTotalSpace").equals("1000000"));
		long used = Long.parseLong(ui.text("lblUsedSpace"));
		assertEquals(1000000, used + Long.parseLong(ui.text("lblFreeSpace")));
	}

	@Test
	public void loadedFileIsShownAndSplitInChunksWithTheirMd5() throws Exception {
		chooseFile();
		assertEquals(local.getAbsolutePath(), ui.text("lblLoadFile"));
		assertTrue(ui.field("tbPathAtServer").matches("/relative-\\d+/local\\.bin"));
		ui.pick("comboBoxChunkSize", 2);
		DefaultListModel<ChunkRepresentation> chunks = ui.get("chunkListToSendModel");
		assertEquals(3, chunks.size());
		assertEquals(2048, chunks.get(2).getStart());
		assertEquals(2499, chunks.get(2).getEnd());
		assertEquals(DigestUtils.md5Hex(Arrays.copyOfRange(content, 1024, 2048)), chunks.get(1).getDigest());
	}

	@Test
	public void allocateWithNoFileLoadedShowsTheError() throws Exception {
		connectAndLogin();
		SwingUtilities.invokeLater(window::ui_doAllocateFile);
		assertEquals("Load a file to work with", closeDialog());
		assertEquals(-1, window.currentFileId);
	}

	@Test
	public void allocatedFileKeepsItsIdAndEveryWrittenChunkIsOk() throws Exception {
		connectAndLogin();
		loadFile("/t004/write.bin");
		allocate();
		assertNotEquals(-1, window.currentFileId);
		writeAllChunks();
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/data/t004/write.bin").toPath()));
	}

	@Test
	public void fileListShowsTheTreeAndSelectingAFileListsItsChunks() throws Exception {
		connectAndLogin();
		loadFile("/t004/list/tree.bin");
		allocate();
		writeAllChunks();
		assertTrue(ui.selectInTree("btnGetFileList", "tree.bin"));
		DefaultListModel<ChunkRepresentation> stored = ui.get("availableChunksToReadModel");
		waitFor("the stored chunks", () -> stored.size() == 1);
		assertEquals(0, stored.get(0).getStart());
		assertEquals(2499, stored.get(0).getEnd());
		assertTrue(ui.text("lblChunksForFile").contains("/t004/list/tree.bin"));
	}

	@Test
	public void readChunksAreWrittenIntoTheLocalStorage() throws Exception {
		connectAndLogin();
		loadFile("/t004/read.bin");
		allocate();
		writeAllChunks();
		assertTrue(ui.selectInTree("btnGetFileList", "read.bin"));
		ui.selectAll("availableFileChunks");
		ui.click("btnReadSelectedChunks");
		assertTrue(allProcessedOk());
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/tmpStorage/t004/read.bin").toPath()));
	}

	@Test
	public void deletedFileLeavesTheServer() throws Exception {
		connectAndLogin();
		loadFile("/t004/gone.bin");
		allocate();
		assertTrue(ui.selectInTree("btnGetFileList", "gone.bin"));
		ui.click("btnDeleteSeleted");
		waitFor("the delete", () -> !new File("storagePath/data/t004/gone.bin").exists());
		assertFalse(ui.selectInTree("btnGetFileList", "gone.bin"));
	}

	@Test
	public void testBlockReadsBackTheHashItWrote() throws Exception {
		connectAndLogin();
		loadFile("/t004/block.bin");
		allocate();
		ui.type("tbLocalStart", "100");
		ui.type("tbLocalEnd", "1123");
		ui.click("btnReadLocal");
		assertEquals(DigestUtils.md5Hex(Arrays.copyOfRange(content, 100, 1124)), ui.text("lblWrittenHash"));
		ui.click("btnSendToServer");
		assertTrue(allProcessedOk());
		ui.click("btnReadChunkFrom");
		waitFor("the hash read", () -> ui.text("lblReadHash").equals(ui.text("lblWrittenHash")));
	}

	@Test
	public void exitClosesTheSessionAndBringsBackConnect() throws Exception {
		connectAndLogin();
		ui.click("btnExit");
		waitFor("the exit", () -> ui.enabled("btnConnect"));
		assertFalse(ui.enabled("btnGetStorageInfo"));
		assertFalse(ui.enabled("btnExit"));
	}
}
