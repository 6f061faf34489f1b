package es.cyrirex.it.pervasive.aptel2014.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import es.cyrirex.it.pervasive.aptel2014.server.FileServer;

import java.awt.Window;
import java.awt.event.ActionEvent;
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
		type("tfPort", "" + port);
		click("connect");
		click("login");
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
		waitFor("the file", () -> text("size").equals("" + content.length));
	}

	void pickChunksOf1KByte() throws Exception {
		JComboBox<?> sizes = get("chunkSize");
		SwingUtilities.invokeAndWait(() -> sizes.setSelectedIndex(2));
	}

	void loadFile(String pathAtServer) throws Exception {
		chooseFile();
		type("textField", pathAtServer);
		pickChunksOf1KByte();
	}

	void allocate() throws Exception {
		click("btnAllocateSpace");
		waitFor("the file id", () -> enabled("btnReadChunkFrom"));
	}

	/** Waits until every chunk in the lower list is answered, and tells whether all went OK */
	boolean allProcessedOk() throws Exception {
		DefaultListModel<ChunkLog> done = get("sentChunksList");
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
		JList<?> toSend = get("chunkEntries");
		SwingUtilities.invokeAndWait(() -> toSend.setSelectionInterval(0, toSend.getModel().getSize() - 1));
		click("btnWriteSelectedChunks");
		assertTrue(allProcessedOk());
	}

	/** Gets the file list and selects the leaf of the file, or gives false if the tree has none */
	boolean selectInTree(String name) throws Exception {
		JTree tree = get("tree");
		Object root = tree.getModel().getRoot();
		click("btnFileList");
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
		type("tfPort", "" + closed);
		click("connect");
		assertTrue(enabled("connect"));
		assertFalse(enabled("login"));
	}

	@Test
	public void loginOpensTheSession() throws Exception {
		connectAndLogin();
		assertFalse(enabled("connect"));
		assertTrue(enabled("btnStorageInfo"));
		assertTrue(enabled("btnFileList"));
	}

	@Test
	public void storageInfoFillsTheLabels() throws Exception {
		connectAndLogin();
		click("btnStorageInfo");
		waitFor("the storage data", () -> text("totalSpace").equals("1000000"));
		long used = Long.parseLong(text("usedSpace"));
		assertEquals(1000000, used + Long.parseLong(text("freeSpace")));
	}

	@Test
	public void loadedFileIsShownAndSplitInChunksWithTheirMd5() throws Exception {
		chooseFile();
		assertEquals(local.getAbsolutePath(), text("localPath"));
		assertTrue(this.<JTextField>get("textField").getText().matches("/relative-\\d+/local\\.bin"));
		pickChunksOf1KByte();
		DefaultListModel<ChunkLog> chunks = get("availableChunksList");
		assertEquals(3, chunks.size());
		assertEquals(2048, chunks.get(2).getStart());
		assertEquals(2499, chunks.get(2).getEnd());
		assertEquals(DigestUtils.md5Hex(Arrays.copyOfRange(content, 1024, 2048)), chunks.get(1).getContentHash());
	}

	@Test
	public void allocateWithNoFileLoadedShowsTheError() throws Exception {
		connectAndLogin();
		AbstractButton allocate = get("btnAllocateSpace");
		SwingUtilities.invokeLater(() -> window.actionPerformed(new ActionEvent(allocate, ActionEvent.ACTION_PERFORMED, "")));
		assertEquals("Load a file to work with", closeDialog());
		assertEquals(-1, this.<Integer>get("token").intValue());
	}

	@Test
	public void allocatedFileKeepsItsIdAndEveryWrittenChunkIsOk() throws Exception {
		connectAndLogin();
		loadFile("/t002/write.bin");
		allocate();
		assertNotEquals(-1, this.<Integer>get("token").intValue());
		writeAllChunks();
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/data/t002/write.bin").toPath()));
	}

	@Test
	public void fileListShowsTheTreeAndSelectingAFileListsItsChunks() throws Exception {
		connectAndLogin();
		loadFile("/t002/list/tree.bin");
		allocate();
		writeAllChunks();
		assertTrue(selectInTree("tree.bin"));
		DefaultListModel<ChunkLog> stored = get("chunkEntries2");
		waitFor("the stored chunks", () -> stored.size() == 1);
		assertEquals(0, stored.get(0).getStart());
		assertEquals(2499, stored.get(0).getEnd());
		assertTrue(text("chunkTitle").contains("/t002/list/tree.bin"));
	}

	@Test
	public void readChunksAreWrittenIntoTheLocalStorage() throws Exception {
		connectAndLogin();
		loadFile("/t002/read.bin");
		allocate();
		writeAllChunks();
		assertTrue(selectInTree("read.bin"));
		JList<?> stored = get("chunkTitle2");
		waitFor("the stored chunks", () -> stored.getModel().getSize() == 1);
		SwingUtilities.invokeAndWait(() -> stored.setSelectedIndex(0));
		click("btnNewButton1");
		assertTrue(allProcessedOk());
		assertArrayEquals(content, Files.readAllBytes(new File("storagePath/tmpStorage/t002/read.bin").toPath()));
	}

	@Test
	public void deletedFileLeavesTheServer() throws Exception {
		connectAndLogin();
		loadFile("/t002/gone.bin");
		allocate();
		assertTrue(selectInTree("gone.bin"));
		click("btnDelete");
		waitFor("the delete", () -> !new File("storagePath/data/t002/gone.bin").exists());
		assertFalse(selectInTree("gone.bin"));
	}

	@Test
	public void testBlockReadsBackTheHashItWrote() throws Exception {
		connectAndLogin();
		loadFile("/t002/block.bin");
		allocate();
		type("textField_1", "100");
		type("textField_2", "1123");
		click("btnReadLocalFileChunk");
		assertEquals(DigestUtils.md5Hex(Arrays.copyOfRange(content, 100, 1124)), text("writtenDataHash"));
		click("btnSendToServer");
		assertTrue(allProcessedOk());
		click("btnReadChunkFrom");
		waitFor("the hash read", () -> text("readDataHash").equals(text("writtenDataHash")));
	}

	@Test
	public void exitClosesTheSessionAndBringsBackConnect() throws Exception {
		connectAndLogin();
		click("btnExit");
		waitFor("the exit", () -> enabled("connect"));
		assertFalse(enabled("btnStorageInfo"));
		assertFalse(enabled("btnExit"));
	}
}
