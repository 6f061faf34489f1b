package es.cyrirex.it.pervasive.aptel2014.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import es.cyrirex.it.pervasive.aptel2014.server.FileServer;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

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

	static int port;

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FileServerClient window;
	File local;
	byte[] content = new byte[2500];

	@BeforeClass
	public static void startServer() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(() -> FileServer.main(new String[] { "" + port, "1000000" }));
		server.setDaemon(true);
		server.start();
		waitFor("the server", () -> {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception notYet) {
				return false;
			}
		});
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
		new Random().nextBytes(content);
		local = tmp.newFile("local.bin");
		Files.write(local.toPath(), content);
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	@SuppressWarnings("unchecked")
	<T> T get(String name) {
		try {
			Field f = FileServerClient.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(window);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	String text(String label) {
		return this.<JLabel>get(label).getText();
	}

	boolean enabled(String button) {
		return this.<AbstractButton>get(button).isEnabled();
	}

	void click(String button) throws Exception {
		AbstractButton b = get(button);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	void type(String field, String value) throws Exception {
		JTextField f = get(field);
		SwingUtilities.invokeAndWait(() -> f.setText(value));
	}

	/** Closes the error dialog the window shows, and gives its message */
	static String closeDialog() throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		waitFor("a dialog", () -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> ((JDialog) w).getContentPane().getComponent(0))
				.filter(c -> c instanceof JOptionPane)
				.peek(c -> pane[0] = (JOptionPane) c).count() > 0);
		SwingUtilities.invokeAndWait(() -> pane[0].setValue(JOptionPane.OK_OPTION));
		return (String) pane[0].getMessage();
	}

	void connectAndLogin() throws Exception {
		type("tbPort", "" + port);
		click("btnConnect");
		click("btnLogin");
		waitFor("the login", () -> enabled("btnExit"));
	}

	void chooseFile() throws Exception {
		AbstractButton load = get("btnLoadFile");
		JFileChooser fc = get("fc");
		SwingUtilities.invokeLater(load::doClick);
		waitFor("the file chooser", fc::isShowing);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(local);
			fc.approveSelection();
		});
		waitFor("the file", () -> text("lblFileSize").equals("" + content.length));
	}

	void pickChunksOf1KByte() throws Exception {
		JComboBox<?> sizes = get("comboBoxChunkSize");
		SwingUtilities.invokeAndWait(() -> sizes.setSelectedIndex(2));
	}

	void loadFile(String pathAtServer) throws Exception {
		chooseFile();
		type("tbPathAtServer", pathAtServer);
		pickChunksOf1KByte();
	}

	void allocate() throws Exception {
		click("btnAllocateFile");
		waitFor("the file id", () -> enabled("btnReadChunkFrom"));
	}

	/** Waits until every chunk in the lower list is answered, and tells whether all went OK */
	boolean allProcessedOk() throws Exception {
		DefaultListModel<ChunkRepresentation> done = get("chunkListProcessedModel");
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
		JList<?> toSend = get("chunkListToSend");
		SwingUtilities.invokeAndWait(() -> toSend.setSelectionInterval(0, toSend.getModel().getSize() - 1));
		click("btnSendChunks");
		assertTrue(allProcessedOk());
	}

	/** Gets the file list and selects the leaf of the file, or gives false if the tree has none */
	boolean selectInTree(String name) throws Exception {
		JTree tree = get("tree");
		Object root = tree.getModel().getRoot();
		click("btnGetFileList");
		waitFor("the file list", () -> tree.getModel().getRoot() != root);
		Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if (node.isLeaf() && name.equals(node.toString())) {
				SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(node.getPath())));
				return true;
			}
		}
		return false;
	}

	@Test
	public void connectToAPortWithNoServerLeavesConnectEnabled() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		type("tbPort", "" + closed);
		click("btnConnect");
		assertTrue(enabled("btnConnect"));
		assertFalse(enabled("btnLogin"));
	}

	@Test
	public void loginOpensTheSession() throws Exception {
		connectAndLogin();
		assertFalse(enabled("btnConnect"));
		assertTrue(enabled("btnGetStorageInfo"));
		assertTrue(enabled("btnGetFileList"));
	}

	@Test
	public void storageInfoFillsTheLabels() throws Exception {
		connectAndLogin();
		click("btnGetStorageInfo");
		waitFor("the storage data", () -> text("lblTotalSpace").equals("1000000"));
		long used = Long.parseLong(text("lblUsedSpace"));
		assertEquals(1000000, used + Long.parseLong(text("lblFreeSpace")));
	}

	@Test
	public void loadedFileIsShownAndSplitInChunksWithTheirMd5() throws Exception {
		chooseFile();
		assertEquals(local.getAbsolutePath(), text("lblLoadFile"));
		assertTrue(this.<JTextField>get("tbPathAtServer").getText().matches("/relative-\\d+/local\\.bin"));
		pickChunksOf1KByte();
		DefaultListModel<ChunkRepresentation> chunks = get("chunkListToSendModel");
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
		assertTrue(selectInTree("tree.bin"));
		DefaultListModel<ChunkRepresentation> stored = get("availableChunksToReadModel");
		waitFor("the stored chunks", () -> stored.size() == 1);
		assertEquals(0, stored.get(0).getStart());
		assertEquals(2499, stored.get(0).getEnd());
		assertTrue(text("lblChunksForFile").contains("/t004/list/tree.bin"));
	}

	@Test
	public void readChunksAreWrittenIntoTheLocalStorage() throws Exception {
		connectAndLogin();
		loadFile("/t004/read.bin");
		allocate();
		writeAllChunks();
		assertTrue(selectInTree("read.bin"));
		JList<?> stored = get("availableFileChunks");
		waitFor("the stored chunks", () -> stored.getModel().getSize() == 1);
		SwingUtilities.invokeAndWait(() -> stored.setSelectedIndex(0));
		click("btnReadSelectedChunks");
		assertTrue(allProcessedOk());
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/tmpStorage/t004/read.bin").toPath()));
	}

	@Test
	public void deletedFileLeavesTheServer() throws Exception {
		connectAndLogin();
		loadFile("/t004/gone.bin");
		allocate();
		assertTrue(selectInTree("gone.bin"));
		click("btnDeleteSeleted");
		waitFor("the delete", () -> !new File("storagePath/data/t004/gone.bin").exists());
		assertFalse(selectInTree("gone.bin"));
	}

	@Test
	public void testBlockReadsBackTheHashItWrote() throws Exception {
		connectAndLogin();
		loadFile("/t004/block.bin");
		allocate();
		type("tbLocalStart", "100");
		type("tbLocalEnd", "1123");
		click("btnReadLocal");
		assertEquals(DigestUtils.md5Hex(Arrays.copyOfRange(content, 100, 1124)), text("lblWrittenHash"));
		click("btnSendToServer");
		assertTrue(allProcessedOk());
		click("btnReadChunkFrom");
		waitFor("the hash read", () -> text("lblReadHash").equals(text("lblWrittenHash")));
	}

	@Test
	public void exitClosesTheSessionAndBringsBackConnect() throws Exception {
		connectAndLogin();
		click("btnExit");
		waitFor("the exit", () -> enabled("btnConnect"));
		assertFalse(enabled("btnGetStorageInfo"));
		assertFalse(enabled("btnExit"));
	}
}
