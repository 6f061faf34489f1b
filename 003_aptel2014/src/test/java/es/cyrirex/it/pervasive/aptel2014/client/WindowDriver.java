/*
 * Test helper that drives a Swing client window by reading its private fields through reflection
 * and acting on them. It also starts one FileServer per test class, and that server's port is kept
 * in a static field. Actions that change components run on the event dispatch thread with
 * invokeAndWait, so their listeners have finished before the call returns. Anything that happens
 * later, such as the server coming up, a dialog opening or a list filling, is awaited by polling
 * with waitFor. Call startServer before the window connects, because port is zero until then.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.server.FileServer;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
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

/**
 * Drives a client window as its user does, by the names of its fields, against
 * a FileServer that it starts: the clients' tests share it.
 */
public class WindowDriver {

	/**
	 * Set by startServer from a free local port and zero until then.
	 */
	public static int port;

	final Object window;

	public WindowDriver(Object window) {
		this.window = window;
	}

	/** Starts a server on a free port, once for the tests of a client */
	public static void startServer() throws Exception {
		// Binding port 0 makes the OS pick a free port; the socket is closed at once so FileServer
		// can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(() -> FileServer.main(new String[] { "" + port, "1000000" }));
		// A daemon thread lets the JVM exit when the tests end, even though the server thread
		// keeps running.
		server.setDaemon(true);
		server.start();
		// The server counts as up once a plain socket can connect to it.
		waitFor("the server", () -> {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception notYet) {
				return false;
			}
		});
	}

	/**
	 * Checks the condition before each sleep, so a condition that is already true returns at once;
	 * otherwise it tries 200 times, 50 ms apart, which is about 10 s, then fails.
	 */
	public static void waitFor(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Closes the error dialog the window shows, and gives its message */
	public static String closeDialog() throws Exception {
		// A one-element array lets the lambda below record the pane, since a lambda may only
		// capture effectively final locals.
		JOptionPane[] pane = new JOptionPane[1];
		// Looks for a showing JDialog whose first content component is a JOptionPane; peek keeps
		// the last match while count drives the stream.
		waitFor("a dialog", () -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> ((JDialog) w).getContentPane().getComponent(0))
				.filter(c -> c instanceof JOptionPane)
				.peek(c -> pane[0] = (JOptionPane) c).count() > 0);
		// Setting the pane's value on the event thread closes its dialog.
		SwingUtilities.invokeAndWait(() -> pane[0].setValue(JOptionPane.OK_OPTION));
		return (String) pane[0].getMessage();
	}

	/**
	 * Reads a field declared on the window's own class, not on a superclass. The cast is
	 * unchecked, so a wrong type shows up as a ClassCastException in the caller, and a missing
	 * name becomes an AssertionError.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		try {
			Field f = window.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(window);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public String text(String label) {
		return this.<JLabel>get(label).getText();
	}

	public String field(String textField) {
		return this.<JTextField>get(textField).getText();
	}

	public boolean enabled(String button) {
		return this.<AbstractButton>get(button).isEnabled();
	}

	public void click(String button) throws Exception {
		AbstractButton b = get(button);
		// invokeAndWait returns only after the button's listeners have run.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	public void type(String textField, String value) throws Exception {
		JTextField f = get(textField);
		SwingUtilities.invokeAndWait(() -> f.setText(value));
	}

	public void pick(String comboBox, int index) throws Exception {
		JComboBox<?> box = get(comboBox);
		SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(index));
	}

	public void selectAll(String list) throws Exception {
		JList<?> l = get(list);
		// Waits for the model to fill, because selecting 0 to size - 1 needs at least one item.
		waitFor("the items of " + list, () -> l.getModel().getSize() > 0);
		SwingUtilities.invokeAndWait(() -> l.setSelectionInterval(0, l.getModel().getSize() - 1));
	}

	/** Clicks the load button and chooses the file in the window's file chooser */
	public void chooseFile(String loadButton, File file) throws Exception {
		AbstractButton load = get(loadButton);
		// The window must have a JFileChooser field named fc.
		JFileChooser fc = get("fc");
		// invokeLater rather than invokeAndWait, because the click opens a modal chooser that does
		// not return until closed, and waiting for it here would block the test forever.
		SwingUtilities.invokeLater(load::doClick);
		waitFor("the file chooser", fc::isShowing);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	/** Gets the file list and selects the leaf of the file, or gives false if the tree has none */
	public boolean selectInTree(String listButton, String name) throws Exception {
		// The old root is kept so the wait below can tell when the list button has installed a new
		// one.
		JTree tree = get("tree");
		Object root = tree.getModel().getRoot();
		click(listButton);
		waitFor("the file list", () -> tree.getModel().getRoot() != root);
		// Depth-first order picks the first leaf whose text equals name; every node must be a
		// DefaultMutableTreeNode.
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
}
