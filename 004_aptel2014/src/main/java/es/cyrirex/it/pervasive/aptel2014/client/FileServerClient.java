/*
 * Drives a Swing window that talks to a remote file server through a Client object and keeps
 * copies of received data in a local Storage. Each button press reaches actionPerformed, which
 * either calls a ui_do method or runs the inline test steps; most ui_do methods send a request
 * tagged with a random message id. Replies come back through the ui_...ResponseReceived callbacks,
 * which update the labels, the file tree and the chunk lists. Chunks that wait for a reply sit in
 * the processed-list model, and a reply is matched to a chunk by its order field, which holds the
 * message id, together with its start and end offsets. Enabling and disabling buttons enforces the
 * call order: connect, log in, list files, load a local file, allocate it, then write or read
 * chunks.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.file.AptelFile;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;
import es.cyrirex.it.pervasive.aptel2014.file.IStorage;
import es.cyrirex.it.pervasive.aptel2014.fileException.CannotCreateDirectoriesFileException;
import es.cyrirex.it.pervasive.aptel2014.fileException.CantReadMoreThanRequestedFileException;
import es.cyrirex.it.pervasive.aptel2014.interfaces.UIFileServerClient;
import es.cyrirex.it.pervasive.aptel2014.storage.HashLib;
import es.cyrirex.it.pervasive.aptel2014.storage.Storage;
import es.cyrirex.it.pervasive.aptel2014.storageFiles.StorageFileTree;
import es.cyrirex.it.pervasive.aptel2014.storageFiles.TreeItem;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * GUI client for the file server
 */
public class FileServerClient implements ActionListener, TreeSelectionListener, UIFileServerClient {
	/**
	 * State of the local test block: the byte range last read from the loaded file and the bytes
	 * read. The Read local file chunk branch sets them, a read error or a new file load resets
	 * them to null, and both the send and the read-back branches refuse to run while they are
	 * null.
	 */
	ByteBuffer local_file_in_buffer = null;
	ChunkRepresentation local_file_chunk = null;
	/**
	 * Chunk built to read the test range back from the server. The read reply handler needs it
	 * non-null before it accepts a reply for a file id that has no local entry.
	 */
	ChunkRepresentation remote_file_chunk = null;
	ByteBuffer remote_file_in_buffer = null;
	/**
	 * Becomes true when a write reply matches the test range. It gates the Read chunk from server
	 * button and the hash shown for a file id that has no local entry.
	 */
	boolean sent_to_server_success = false;
	
	final Logger logger = Logger.getLogger(FileServerClient.class.getName());
	private JFrame frmFileServerClient;
	private JButton btnConnect;
	private JTextField tbServer;
	private JTextField tbPort;
	private JTextField tbusername;
	private JTextField tbpassword;
	private JButton btnLogin;
	private JButton btnLoadFile;
	private JButton btnGetStorageInfo;
	private JButton btnGetFileList;
	private Client cl;
	private JScrollPane scrollPane_2;
	DefaultMutableTreeNode root;
	private JTree tree;
	private JFileChooser fc;
	private JLabel lblLoadFile;
	private JTextField tbPathAtServer;
	private JButton btnAllocateFile;
	private JLabel lblFileSize;
	private JButton btnSendChunks;
	/**
	 * A list of items available by the interfaces retrieved by the
	 * method getFileList()
	 */
	List<StorageFileTree> fileEntries = null;
	/**
	 * List of files shared with the actual connection in the storage
	 */
	ArrayList<AptelFile> files = new ArrayList<AptelFile>();
	/**
	 * Actual storage object to be manipulated, must be
	 * instantiated first 
	 */
	IStorage storage = null;
	/**
	 * The current file in the gui that has been loaded into
	 * memory and can be written to the server. 
	 */
	File currentFile;
	/**
	 * The current file id received by the server after
	 * allocating a new file
	 */
	int currentFileId = -1;
	/**
	 * Cached version of the currentFile.getAbsolutePath()
	 */
	String currentFileAbsolutePath;
	private JLabel lblBytes;
	private JComboBox comboBoxChunkSize;
	/**
	 * Labels and byte sizes are parallel arrays indexed by the combo box selection index, so both
	 * must keep the same length and order. For example, index 2 shows 1 KByte and maps to 1024.
	 */
	String chunkSize_s[] = new String[] {"256 Bytes","512 Bytes","1 KByte","2 KByte","8 KByte","16 KBytes","32 KByte","64 Kbyte"};
	int chunkSize_i[] = new int[] {256,512,1024,2048,8192,16384,32768,65536};
	private JList<ChunkRepresentation> chunkListToSend;
	/**
	 * Chunks cut from the loaded file by ui_chunkSizeChanged, waiting for the user to select and
	 * write them.
	 */
	private DefaultListModel<ChunkRepresentation> chunkListToSendModel = new DefaultListModel<ChunkRepresentation>();
	private JScrollPane scrollPane_1;
	private JList<ChunkRepresentation> chunkProcessedList;
	/**
	 * Each chunk sent for writing or reading is appended here and stays in the list. Reply
	 * handlers search this list for the matching entry and change that entry in place.
	 */
	private DefaultListModel<ChunkRepresentation> chunkListProcessedModel = new DefaultListModel<ChunkRepresentation>();
	/**
	 * Chunks the server reports for the file selected in the tree. The list is cleared and
	 * refilled on each chunk list reply.
	 */
	private DefaultListModel<ChunkRepresentation> availableChunksToReadModel = new DefaultListModel<ChunkRepresentation>();
	private JLabel lblTotalSpace;
	private JLabel lblUsedSpace;
	private JLabel lblFreeSpace;
	private JList<ChunkRepresentation> availableFileChunks;
	private JLabel lblChunksForFile;
	private JButton btnDeleteSeleted;
	private JButton btnReadSelectedChunks;
	private JButton btnExit;
	private JTextField tbLocalStart;
	private JTextField tbLocalEnd;
	private JLabel lblWrittenHash;
	private JLabel lblReadHash;
	private JButton btnReadLocal;
	private JButton btnReadChunkFrom;
	private JButton btnSendToServer;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the event dispatch thread, as Swing requires for
		// creating and showing components. If the constructor fails, the exception is only
		// printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					FileServerClient window = new FileServerClient();
					window.frmFileServerClient.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Walks all UIManager defaults and replaces each value that is a FontUIResource with f; values
	 * of other kinds are left as they are. Only components created after the call use the new
	 * font.
	 */
	public static void setUIFont(javax.swing.plaf.FontUIResource f){
	    java.util.Enumeration keys = UIManager.getDefaults().keys();
	    while (keys.hasMoreElements()) {
	      Object key = keys.nextElement();
	      Object value = UIManager.get (key);
	      if (value != null && value instanceof javax.swing.plaf.FontUIResource)
	        UIManager.put (key, f);
	      }
	    } 


	/**
	 * Create the application.
	 * @throws CannotCreateDirectoriesFileException 
	 * @throws IOException 
	 */
	public FileServerClient() throws IOException, CannotCreateDirectoriesFileException {
		// setFonts must run before initialize, because Swing components take their font from the
		// UIManager defaults when they are built. The local Storage is created last, so it is
		// still null while the window is assembled.
		setFonts();
		initialize();
		storage = new Storage("tmpStorage", 4096L);
		
	}
	
	   public void setFonts() {
	        // Puts a fixed font into the global UIManager defaults for each kind of component.
	        // These defaults are shared by the whole application, so any window created later uses
	        // them as well.
	        UIManager.put("Button.font", new FontUIResource("Tahoma",Font.BOLD,11));
	        UIManager.put("ToggleButton.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("RadioButton.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("CheckBox.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("ColorChooser.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("ComboBox.font", new FontUIResource("Serif",Font.PLAIN,10));
	        UIManager.put("Label.font", new FontUIResource("Serif",Font.PLAIN,12));
	        UIManager.put("List.font", new FontUIResource("Serif",Font.PLAIN,10));
	        UIManager.put("MenuBar.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("MenuItem.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("RadioButtonMenuItem.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("CheckBoxMenuItem.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("Menu.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("PopupMenu.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("OptionPane.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("Panel.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("ProgressBar.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("ScrollPane.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("Viewport.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("TabbedPane.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("Table.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("TableHeader.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("TextField.font", new FontUIResource("Serif",Font.PLAIN,12));
	        UIManager.put("PasswordField.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("TextArea.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("TextPane.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("EditorPane.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("TitledBorder.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("ToolBar.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("ToolTip.font", new FontUIResource("Serif",Font.PLAIN,8));
	        UIManager.put("Tree.font", new FontUIResource("Serif",Font.PLAIN,8));
	    }

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// The layout is absolute: the content pane has a null layout and each component gets fixed
		// bounds. To move a widget, change the numbers in its setBounds call.
		frmFileServerClient = new JFrame();
		frmFileServerClient.setTitle("File Server Client");
		frmFileServerClient.setBounds(100, 100, 920, 747);
		frmFileServerClient.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	
		fc = new JFileChooser();
		
		btnConnect = new JButton("Connect");
		btnConnect.setBounds(253, 11, 89, 23);
		btnConnect.addActionListener(this);
		
		tbServer = new JTextField();
		tbServer.setBounds(99, 12, 144, 20);
		tbServer.setText("127.0.0.1");
		tbServer.setColumns(10);
		
		tbPort = new JTextField();
		tbPort.setBounds(99, 34, 86, 20);
		tbPort.setText("8888");
		tbPort.setColumns(10);
		
		JLabel lblServer = new JLabel("Name or address");
		lblServer.setBounds(10, 15, 89, 14);
		
		JLabel lblPort = new JLabel("Port");
		lblPort.setBounds(10, 37, 89, 14);
		
		tbusername = new JTextField();
		tbusername.setBounds(427, 12, 86, 20);
		tbusername.setText("1001");
		tbusername.setColumns(10);
		
		tbpassword = new JTextField();
		tbpassword.setBounds(427, 34, 86, 20);
		tbpassword.setText("1001");
		tbpassword.setColumns(10);
		
		JLabel lblUsername = new JLabel("Username");
		lblUsername.setBounds(369, 15, 48, 14);
		
		JLabel lblpasswd = new JLabel("password");
		lblpasswd.setBounds(369, 37, 48, 14);
		
		btnLogin = new JButton("Login");
		btnLogin.setBounds(424, 65, 73, 23);
		btnLogin.addActionListener(this);
		
		btnGetStorageInfo = new JButton("Get storage info");
		btnGetStorageInfo.setBounds(545, 11, 111, 23);
		btnGetStorageInfo.addActionListener(this);
		
		btnGetFileList = new JButton("Get file list");
		btnGetFileList.setBounds(10, 72, 89, 23);
		btnGetFileList.addActionListener(this);
		
		btnLoadFile = new JButton("Load local file");
		btnLoadFile.setBounds(10, 271, 99, 23);
		btnLoadFile.addActionListener(this);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 535, 893, 163);
		
		scrollPane_2 = new JScrollPane();
		scrollPane_2.setBounds(306, 120, 597, 130);
		
		lblLoadFile = new JLabel(".");
		lblLoadFile.setBounds(117, 275, 351, 14);
		
		tbPathAtServer = new JTextField();
		tbPathAtServer.setBounds(115, 292, 788, 20);
		tbPathAtServer.setColumns(10);
		
		JLabel lblPathAtServer = new JLabel("Path at server");
		lblPathAtServer.setBounds(20, 295, 89, 14);
		
		btnAllocateFile = new JButton("Allocate Space Server");
		btnAllocateFile.setBounds(633, 271, 175, 23);
		btnAllocateFile.addActionListener(this);
		
		lblFileSize = new JLabel("0");
		lblFileSize.setBounds(488, 275, 102, 14);
		
		btnSendChunks = new JButton("Write Selected Chunks");
		btnSendChunks.setBounds(687, 320, 216, 23);
		btnSendChunks.addActionListener(this);
		
		// Selection changes reach actionPerformed, which rebuilds the list of chunks to send for
		// the new chunk size.
		comboBoxChunkSize = new JComboBox<String>(chunkSize_s);
		comboBoxChunkSize.setBounds(115, 317, 155, 20);
		comboBoxChunkSize.addActionListener(this);
		
		JLabel lblChunkSize = new JLabel("Chunk Size");
		lblChunkSize.setBounds(20, 320, 89, 14);
		
		lblBytes = new JLabel("bytes");
		lblBytes.setBounds(596, 275, 27, 14);
		
		scrollPane_1 = new JScrollPane();
		scrollPane_1.setBounds(10, 345, 893, 113);
		// The tree is created before root is assigned below. The tree model is replaced each time
		// a file list reply arrives.
		tree = new JTree(root);
		tree.setBounds(10, 102, 291, 169);
		tree.getSelectionModel().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION); 
		tree.addTreeSelectionListener(this);
		chunkProcessedList = new JList<ChunkRepresentation>(chunkListProcessedModel);
		scrollPane.setViewportView(chunkProcessedList);
		
		chunkProcessedList.setLayoutOrientation(JList.VERTICAL);
		
		chunkListToSend = new JList<ChunkRepresentation>(chunkListToSendModel);
		// Multiple selection lets the user write several chunks with one press of Write Selected
		// Chunks.
		chunkListToSend.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		chunkListToSend.setLayoutOrientation(JList.VERTICAL);
		chunkListToSend.setVisibleRowCount(-1);
		scrollPane_1.setViewportView(chunkListToSend);
		
	    root = new DefaultMutableTreeNode(new TreeItem(0, false, true, 0, 0, "/", null, "/", 0));
		    		    
		frmFileServerClient.getContentPane().setLayout(null);
		frmFileServerClient.getContentPane().add(tree);
		frmFileServerClient.getContentPane().add(scrollPane_2);
		availableFileChunks = new JList<ChunkRepresentation>(availableChunksToReadModel);
		scrollPane_2.setViewportView(availableFileChunks);
		frmFileServerClient.getContentPane().add(lblServer);
		frmFileServerClient.getContentPane().add(tbServer);
		frmFileServerClient.getContentPane().add(btnConnect);
		frmFileServerClient.getContentPane().add(lblPort);
		frmFileServerClient.getContentPane().add(tbPort);
		frmFileServerClient.getContentPane().add(btnGetFileList);
		frmFileServerClient.getContentPane().add(lblUsername);
		frmFileServerClient.getContentPane().add(lblpasswd);
		frmFileServerClient.getContentPane().add(tbusername);
		frmFileServerClient.getContentPane().add(tbpassword);
		frmFileServerClient.getContentPane().add(btnGetStorageInfo);
		frmFileServerClient.getContentPane().add(btnLogin);
		frmFileServerClient.getContentPane().add(btnSendChunks);
		frmFileServerClient.getContentPane().add(btnLoadFile);
		frmFileServerClient.getContentPane().add(lblPathAtServer);
		frmFileServerClient.getContentPane().add(lblChunkSize);
		frmFileServerClient.getContentPane().add(comboBoxChunkSize);
		frmFileServerClient.getContentPane().add(tbPathAtServer);
		frmFileServerClient.getContentPane().add(lblLoadFile);
		frmFileServerClient.getContentPane().add(lblFileSize);
		frmFileServerClient.getContentPane().add(lblBytes);
		frmFileServerClient.getContentPane().add(btnAllocateFile);
		frmFileServerClient.getContentPane().add(scrollPane_1);
		frmFileServerClient.getContentPane().add(scrollPane);
		
		JLabel lblTotalSpacebytes = new JLabel("Total space (bytes)");
		lblTotalSpacebytes.setBounds(666, 15, 102, 14);
		frmFileServerClient.getContentPane().add(lblTotalSpacebytes);
		
		JLabel lblUsedSpacebytes = new JLabel("Used space (bytes)");
		lblUsedSpacebytes.setBounds(666, 37, 102, 14);
		frmFileServerClient.getContentPane().add(lblUsedSpacebytes);
		
		JLabel lblFreeSpacebytes = new JLabel("Free space (bytes)");
		lblFreeSpacebytes.setBounds(666, 58, 102, 14);
		frmFileServerClient.getContentPane().add(lblFreeSpacebytes);
		
		lblTotalSpace = new JLabel("0");
		lblTotalSpace.setBounds(771, 15, 132, 14);
		frmFileServerClient.getContentPane().add(lblTotalSpace);
		
		lblUsedSpace = new JLabel("0");
		lblUsedSpace.setBounds(771, 37, 132, 14);
		frmFileServerClient.getContentPane().add(lblUsedSpace);
		
		lblFreeSpace = new JLabel("0");
		lblFreeSpace.setBounds(771, 58, 132, 14);
		frmFileServerClient.getContentPane().add(lblFreeSpace);
		
		lblChunksForFile = new JLabel("Chunks for file <select file on the tree first to view chunks>");
		lblChunksForFile.setBounds(306, 103, 307, 14);
		frmFileServerClient.getContentPane().add(lblChunksForFile);
		
		btnDeleteSeleted = new JButton("Delete Seleted");
		btnDeleteSeleted.setBounds(109, 72, 125, 23);
		btnDeleteSeleted.addActionListener(this);
		frmFileServerClient.getContentPane().add(btnDeleteSeleted);
		
		// The Client receives this window as its callback target, and replies come back through
		// the ui_...ResponseReceived methods of the interface this class implements.
		cl = new Client(this);
		fileEntries = new ArrayList<StorageFileTree>();
		btnLogin.setEnabled(false);
		btnGetStorageInfo.setEnabled(false);
		
		btnReadSelectedChunks = new JButton("Read Selected Chunks");
		btnReadSelectedChunks.setBounds(633, 99, 270, 23);
		btnReadSelectedChunks.addActionListener(this);
		frmFileServerClient.getContentPane().add(btnReadSelectedChunks);
		
		btnExit = new JButton("Exit");
		btnExit.setEnabled(false);
		btnExit.setBounds(507, 65, 73, 23);
		btnExit.addActionListener(this);
		frmFileServerClient.getContentPane().add(btnExit);
		
		tbLocalStart = new JTextField();
		tbLocalStart.setText("0");
		tbLocalStart.setColumns(10);
		tbLocalStart.setBounds(68, 482, 117, 20);
		frmFileServerClient.getContentPane().add(tbLocalStart);
		
		tbLocalEnd = new JTextField();
		tbLocalEnd.setText("1024");
		tbLocalEnd.setColumns(10);
		tbLocalEnd.setBounds(68, 504, 117, 20);
		frmFileServerClient.getContentPane().add(tbLocalEnd);
		
		JLabel lblStart = new JLabel("Start");
		lblStart.setBounds(10, 485, 48, 14);
		frmFileServerClient.getContentPane().add(lblStart);
		
		JLabel lblEnd = new JLabel("End");
		lblEnd.setBounds(10, 507, 48, 14);
		frmFileServerClient.getContentPane().add(lblEnd);
		
		btnReadLocal = new JButton("Read local file chunk");
		btnReadLocal.addActionListener(this);
		btnReadLocal.setBounds(195, 482, 147, 20);
		frmFileServerClient.getContentPane().add(btnReadLocal);
		
		btnSendToServer = new JButton("Send to server");
		btnSendToServer.setBounds(195, 504, 147, 20);
		btnSendToServer.addActionListener(this);
		frmFileServerClient.getContentPane().add(btnSendToServer);
		
		btnReadChunkFrom = new JButton("Read chunk from sever");
		btnReadChunkFrom.setBounds(352, 504, 147, 20);
		btnReadChunkFrom.addActionListener(this);
		frmFileServerClient.getContentPane().add(btnReadChunkFrom);
		
		JLabel lblTestDataIs = new JLabel("Test data is correctly stored and read (this operations do not write locally but writes in the server)");
		lblTestDataIs.setBounds(10, 469, 503, 14);
		frmFileServerClient.getContentPane().add(lblTestDataIs);
		
		JLabel lblLocalHash = new JLabel("Hash written data");
		lblLocalHash.setBounds(531, 469, 111, 14);
		frmFileServerClient.getContentPane().add(lblLocalHash);
		
		JLabel lblNewLabel = new JLabel("Hash read data");
		lblNewLabel.setBounds(531, 485, 86, 14);
		frmFileServerClient.getContentPane().add(lblNewLabel);
		
		lblWrittenHash = new JLabel("-");
		lblWrittenHash.setBounds(634, 469, 269, 14);
		frmFileServerClient.getContentPane().add(lblWrittenHash);
		
		lblReadHash = new JLabel("-");
		lblReadHash.setBounds(634, 485, 269, 14);
		frmFileServerClient.getContentPane().add(lblReadHash);
		// Start state: only Connect can be used. Each other action waits until a later step or
		// reply enables it.
		btnConnect.setEnabled(true);
		btnLogin.setEnabled(false);
		btnExit.setEnabled(false);
		btnGetStorageInfo.setEnabled(false);
		btnGetFileList.setEnabled(false);
		btnDeleteSeleted.setEnabled(false);
		btnAllocateFile.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnSendChunks.setEnabled(false);
		btnReadLocal.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
		comboBoxChunkSize.setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each branch compares the source with a different component, so at most one branch runs
		// per event.
		Object source = e.getSource();
		
		if (source == btnConnect) {
			ui_doConnect();
		}
		if (source == btnLogin) {
			ui_doLogin();
		}
		if (source == btnGetFileList) {
			ui_doGetFileList();
		}
		if (source == btnLoadFile) {
			ui_doLoadFile();
		}
		if (source == btnGetStorageInfo) {
			ui_doGetStorageInfo();
		}
		if (source == btnAllocateFile) {
			ui_doAllocateFile();
		}
		if (source == btnSendChunks) {
			ui_doWriteChunks();
		}
		if (source == comboBoxChunkSize) {
			ui_chunkSizeChanged();
		}
		if (source == btnDeleteSeleted) {
			ui_doDeleteFile();
		}
		if (source == btnExit) {
			ui_doExit();
		}
		if (source == btnReadSelectedChunks) {
			ui_doReadChunks();
		}
		if (source == btnReadLocal) {
			btnSendToServer.setEnabled(false);
			if (currentFile == null) {
				JOptionPane.showMessageDialog(frmFileServerClient, "load a local file first (button load file)", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			int localStart = 0;
			int localEnd = 0;
			try {
				localStart = Integer.parseInt(tbLocalStart.getText());
				localEnd = Integer.parseInt(tbLocalEnd.getText());
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(frmFileServerClient, "Please select a correct number as start and end", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Offsets are inclusive: a start of 0 and an end of 1024 give a chunk of 1025 bytes.
			// The end must be greater than the start and smaller than the file length, so a
			// 1024-byte file allows an end of at most 1023.
			if (localEnd <= localStart) {
				JOptionPane.showMessageDialog(frmFileServerClient, "Please select a correct number as start and end, check end is bigger than start", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (localEnd >= currentFile.length()) {
				JOptionPane.showMessageDialog(frmFileServerClient, "The file is " + currentFile.length() + " long. Cannot read until position " + localEnd, "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// All the parameters are correct so read the file locally
			local_file_chunk = new ChunkRepresentation(cl.getRandomId(), localStart, localEnd, localEnd - localStart + 1, true, false, false, false, currentFileId);
			// The buffer holds exactly the chunk length. The cast to int limits a test read to the
			// int range.
			local_file_in_buffer = ByteBuffer.allocate((int)local_file_chunk.getLength());
			
			String error = null;
			// A new local read cancels any earlier write confirmation, so reading back waits for a
			// fresh write reply.
			sent_to_server_success = false;
			try {
				// The chunk's full path is set to the loaded file, and readSegment then fills the
				// buffer from that file.
				local_file_chunk.setFullPath(currentFileAbsolutePath);
				storage.readSegment(local_file_chunk, local_file_in_buffer);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				error = e1.getMessage();
			} catch (CantReadMoreThanRequestedFileException e1) {
				e1.printStackTrace();
				error = e1.getMessage();
			} catch (IOException e1) {
				e1.printStackTrace();
				error = e1.getMessage();
			}
			
			// After any read failure the test state is cleared, so Send to server refuses to run
			// until a read succeeds.
			if (error != null) {
				JOptionPane.showMessageDialog(frmFileServerClient, "Error " + error, "Error", JOptionPane.ERROR_MESSAGE);
				local_file_chunk = null;
				local_file_in_buffer = null;
				return;
			}
			
			// The hash covers the whole backing array. It is the value to compare with the hash of
			// the bytes read back from the server.
			if (local_file_in_buffer.hasArray()) {
				String hash = HashLib.getHash(local_file_in_buffer.array());
				lblWrittenHash.setText(hash);
			}
			
			btnSendToServer.setEnabled(true);
			btnReadLocal.setEnabled(true);
			btnSendToServer.setEnabled(true);
			btnReadChunkFrom.setEnabled(false);
		}
		if (source == btnSendToServer) {
			if (local_file_chunk == null || local_file_in_buffer == null) {
				JOptionPane.showMessageDialog(frmFileServerClient, "Configure start and end appropriatelly before pressing send to server", "Error", JOptionPane.ERROR_MESSAGE);
				btnReadChunkFrom.setEnabled(false);
				return;
			}
			// The chunk's order is passed as the message id. The write reply handler matches
			// entries in the processed list against that id.
			ui_doWriteSingleChunk(local_file_chunk, local_file_in_buffer, local_file_chunk.order);
		}
		if (source == btnReadChunkFrom) {
			// Reading back requires a confirmed write of this same range.
			if (local_file_chunk == null || local_file_in_buffer == null || sent_to_server_success != true) {
				JOptionPane.showMessageDialog(frmFileServerClient, "Configure start and end appropriatelly, press send to server, wait for possitive response and then read it", "Error", JOptionPane.ERROR_MESSAGE);
			} else {
				// A new chunk with the same start, end and length is read back, so
				// local_file_chunk stays unchanged for the later hash comparison.
				remote_file_chunk = new ChunkRepresentation(cl.getRandomId(), (int)local_file_chunk.getStart(), (int)local_file_chunk.getEnd(), (int)local_file_chunk.getLength(), false, true, false, false, currentFileId);
				ui_doReadSingleChunk(remote_file_chunk, remote_file_chunk.order);
			}

		}
	}

	/**
	 * Only a ChunkRepresentation is requested; any other Chunk is ignored and nothing is sent.
	 * Marking the chunk received and adding it to the processed list lets the read reply handler
	 * find it and accept the result.
	 */
	public void ui_doReadSingleChunk(Chunk cr, int msg_id) {
		if (cr instanceof ChunkRepresentation) {
			cl.readFileChunk((ChunkRepresentation)cr, currentFileId, msg_id);
			((ChunkRepresentation)cr).setReceived(true);
			ui_readChunkSent((ChunkRepresentation)cr);
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Only a leaf node counts as a file and triggers a chunk list request. Selecting an inner
		// node, or clearing the selection, does nothing. The node's user object must be a
		// TreeItem.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                tree.getLastSelectedPathComponent();

		if (node == null) return;

		TreeItem nodeInfo = (TreeItem)node.getUserObject();

		if (node.isLeaf()) {
			ui_doGetFileChunks(nodeInfo.getFileId());
		} 
	}
	
	private void ui_doGetStorageInfo() {
		// Sends the request only. The figures arrive later in ui_getStorageDataResponseReceived.
		cl.getStorageData(cl.getRandomId());
	}

	/**
	 * User event to make a connection to a server
	 */
	@Override
	public void ui_doConnect() {
		// A port that is not a number is only logged: no dialog is shown and no button changes.
		// After a successful connect, Login is the only action button enabled.
		try {
			String server_s = tbServer.getText();
			String port_s = tbPort.getText();
			int port = Integer.parseInt(port_s);
			cl.connect(server_s, port);
			btnConnect.setEnabled(false);
			btnLogin.setEnabled(true);
			btnExit.setEnabled(false);
			btnGetStorageInfo.setEnabled(false);
			btnGetFileList.setEnabled(false);
			btnDeleteSeleted.setEnabled(false);
			btnAllocateFile.setEnabled(false);
			btnReadSelectedChunks.setEnabled(false);
			btnSendChunks.setEnabled(false);
			btnReadLocal.setEnabled(false);
			btnSendToServer.setEnabled(false);
			btnReadChunkFrom.setEnabled(false);
		} catch (NumberFormatException e1) {
			logger.severe(e1.getMessage());
		} catch (IOException e1) {
			logger.severe(e1.getMessage());
			JOptionPane.showMessageDialog(frmFileServerClient, "Cannot connect: " + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	@Override
	public void ui_doWriteSingleChunk(Chunk ch, ByteBuffer file_in, int msg_id) {
		// The client receives the chunk bounds and the loaded File, but not file_in. Afterwards
		// the chunk is flagged as sent and added to the processed list to wait for its reply.
		cl.writeFileChunk(ch, currentFile, currentFileId, msg_id);
		if (ch instanceof ChunkRepresentation) {
			((ChunkRepresentation)ch).setSent(true);
			ui_writeChunkSent((ChunkRepresentation)ch);
		}
	}


	@Override
	public void ui_doReadChunks() {
		// Each selected chunk gets a new random message id stored in its order field. This lets
		// the reply handler tell apart two reads of the same range.
		List<ChunkRepresentation> selected = availableFileChunks.getSelectedValuesList();
		for (ChunkRepresentation cr : selected) {
			int msg_id = cl.getRandomId(); 
			cl.readFileChunk(cr, currentFileId, msg_id);
			cr.order = msg_id;
			cr.setReceived(true);
			ui_readChunkSent(cr);
		}
	}

	/**
	 * User event to log in the server. Uses parameters from the tbusername and tbpassword
	 * text boxes
	 */
	@Override
	public void ui_doLogin() {
		try {
			String username_s = tbusername.getText();
			String password_s = tbpassword.getText();
			// The reply arrives in ui_loginResponseReceived, which enables the buttons for a
			// logged-in session.
			cl.login(username_s, password_s, cl.getRandomId());
		} catch (NumberFormatException e1) {
			logger.severe(e1.getMessage());
		}
	}


	@Override
	public void ui_doGetFileChunks(int fileId) {
		// The reply arrives in ui_getFileChunksResponseReceived, which fills the list of chunks
		// available to read.
		cl.getFileChunks(fileId, cl.getRandomId());
	}

	/**
	 * User event to get a file list from the server
	 */
	@Override
	public void ui_doGetFileList() {
		try {
			cl.getFileList(cl.getRandomId());
		} catch (NumberFormatException e1) {
			logger.severe(e1.getMessage());
		}
	}
	
	/**
	 * User event to delete the file selected by the selected object in Tree representation
	 */
	@Override
	public void ui_doDeleteFile() {
		// Only a leaf node sends a delete request. The tree is not refreshed here; the user must
		// request the file list again to see the change.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                tree.getLastSelectedPathComponent();

		if (node == null) {
			JOptionPane.showMessageDialog(frmFileServerClient, "Select a file from the tree first", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		TreeItem nodeInfo = (TreeItem)node.getUserObject();

		if (node.isLeaf()) {
			cl.deleteFile(nodeInfo.getFileId(), cl.getRandomId());
		}
	}

	public void ui_doLoadFile(){
		int returnVal = fc.showOpenDialog(frmFileServerClient);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			currentFile = fc.getSelectedFile();
			currentFileAbsolutePath = currentFile.getAbsolutePath();
			lblLoadFile.setText(currentFileAbsolutePath.replace('\\', '/'));
			lblFileSize.setText("" + currentFile.length());
			// Suggests a server path in a random folder. For example, data.txt may become
			// /relative-42/data.txt; the number is between 0 and 99.
			String anyRndPath = "/relative-" + (new Random()).nextInt(100) + "/";
			anyRndPath = anyRndPath + currentFile.getName();
			tbPathAtServer.setText(anyRndPath);
			logger.info("Opening: " + currentFile.getName() + ".");
			// Loading a file drops any test range read from the previous file, so reading, sending
			// and reading back must start over.
			if (currentFile.exists()) {
				local_file_chunk = null;
				local_file_in_buffer = null;
				remote_file_chunk = null;
				remote_file_in_buffer = null;
				sent_to_server_success = false;
				btnAllocateFile.setEnabled(true);
				btnSendChunks.setEnabled(true);
				// The test block
				btnReadLocal.setEnabled(false);
				btnSendToServer.setEnabled(false);
				btnReadChunkFrom.setEnabled(false);
				comboBoxChunkSize.setEnabled(true);
			} else {
				logger.info("File does not exist. something wrong happened");
			}
		} else {
			logger.info("Open command cancelled by user.");
		}
	}

	@Override
	public void ui_doAllocateFile() {
		String serverPath = tbPathAtServer.getText();
		// The size is parsed from the label set by ui_doLoadFile. That label reads 0 until a file
		// is loaded.
		int lengthToAllocate = Integer.valueOf(lblFileSize.getText());

		if (currentFile == null) {
			JOptionPane.showMessageDialog(frmFileServerClient, "Load a file to work with", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String fileName = currentFile.getName();
		
		// Only an empty path is rejected; otherwise the text is sent exactly as typed.
		if (serverPath.length() == 0) {
			JOptionPane.showMessageDialog(frmFileServerClient, "Type a relative path including file name, e.g. mydir/myfile.txt", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		cl.allocateFile(serverPath, fileName, lengthToAllocate, cl.getRandomId());
		
		// The test block
		btnReadLocal.setEnabled(true);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
	}
	
	/**
	 * Splits the loaded file into consecutive chunks of the selected size and lists them for
	 * sending. The last chunk is shorter when the file size is not a multiple of the chunk size.
	 */
	public void ui_chunkSizeChanged() {
		int idx = comboBoxChunkSize.getSelectedIndex();
		int selectedChunkSize = chunkSize_i[idx];
		int fileSize = 0;
		if (currentFile == null) {
			// If no File object is held, one is rebuilt from the cached absolute path.
			currentFile = new File(currentFileAbsolutePath);
		}
		fileSize = (int)currentFile.length();

		int part = 1;
		int remaining = fileSize;
		// The list is rebuilt from scratch on each selection, so chunks that were already marked
		// sent disappear from it.
		chunkListToSendModel.removeAllElements();
		RandomAccessFile raf = null;
		try {
			// If the file cannot be opened, the chunks are still listed, but getDigest is not
			// called for them.
			raf = new RandomAccessFile(currentFile, "r");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		while (remaining > 0) {
			ChunkRepresentation cr = new ChunkRepresentation();
			cr.setOrder(part);
			// Part numbers start at 1 and ends are inclusive. With a 1000-byte file and 256-byte
			// chunks, parts 1 to 3 cover 0-255, 256-511 and 512-767. Part 4 starts at 768 with 232
			// bytes left, so its end is 768 + 232 - 1 = 999.
			cr.setStart((part - 1) * selectedChunkSize);
			if(selectedChunkSize > remaining) {
				cr.setEnd(cr.getStart() + remaining - 1 );
			} else {
				cr.setEnd(part * selectedChunkSize - 1);
			}
			// An empty file starts with remaining at 0, so no chunk is listed.
			remaining -= cr.getLength();
			if (raf != null) {
				cr.getDigest(raf);
			}
			part++;
			cr.sent = false;
			chunkListToSendModel.addElement(cr);
		}
		try {
			// The file is closed only after every chunk has been handled, because getDigest reads
			// from it inside the loop.
			if (raf != null) raf.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void ui_doWriteChunks() {
		// Each selected chunk gets a new random message id in its order field before it is sent.
		// This replaces its part number, so the write reply can be matched to this send.
		List<ChunkRepresentation> selected = chunkListToSend.getSelectedValuesList();
		for (ChunkRepresentation cr : selected) {
			cr.order = cl.getRandomId();
			cl.writeFileChunk(cr, currentFile, currentFileId, cr.order);
			cr.setSent(true);
			ui_writeChunkSent(cr);
		}
	}
	
	public void ui_writeChunkSent(Object obj) {
		// Sent writes and sent reads go into the same processed list. The cast requires a
		// ChunkRepresentation.
		chunkListProcessedModel.addElement((ChunkRepresentation)obj);
	}
	
	public void ui_readChunkSent(Object obj) {
		chunkListProcessedModel.addElement((ChunkRepresentation)obj);
	}

	/**
	 * Puts the buttons back into the state they had before connecting.
	 */
	public void socketClosed() {
		btnConnect.setEnabled(true);
		btnLogin.setEnabled(false);
		btnExit.setEnabled(false);
		btnGetStorageInfo.setEnabled(false);
		btnGetFileList.setEnabled(false);
		btnDeleteSeleted.setEnabled(false);
		btnAllocateFile.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnSendChunks.setEnabled(false);
		btnReadLocal.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
	}

	@Override
	public void ui_fire_event_SocketConnected() {
		// Sets the same button state as the start state in initialize.
		btnConnect.setEnabled(true);
		btnLogin.setEnabled(false);
		btnExit.setEnabled(false);
		btnGetStorageInfo.setEnabled(false);
		btnGetFileList.setEnabled(false);
		btnDeleteSeleted.setEnabled(false);
		btnAllocateFile.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnSendChunks.setEnabled(false);
		btnReadLocal.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
	}

	@Override
	public void ui_loginResponseReceived(boolean success, int msg_id) {
		// After a successful login, allocating and writing chunks stay disabled until a local file
		// is loaded. A failed login is only logged.
		if (success) {
			btnConnect.setEnabled(false);
			btnLogin.setEnabled(false);
			btnExit.setEnabled(true);
			btnGetStorageInfo.setEnabled(true);
			btnGetFileList.setEnabled(true);
			btnDeleteSeleted.setEnabled(true);
			btnAllocateFile.setEnabled(false);
			btnReadSelectedChunks.setEnabled(true);
			btnSendChunks.setEnabled(false);
			// The test block
			btnReadLocal.setEnabled(false);
			btnSendToServer.setEnabled(false);
			btnReadChunkFrom.setEnabled(false);
		} else {
			logger.severe("Login unsuccessfull");
		}
	}

	private AptelFile getFileFromFileId(int fileId) {
		// Searches files linearly while holding its lock. Returns null when the id has not
		// appeared in any file list reply.
		synchronized(files) {
			for (AptelFile ef : files) {
				if (ef.getFileId() == fileId) {
					return ef;
				}
			}
		}
		return null;
	}
	
	/**
	 * Entries match by file id only. When an id is already present, the existing entry is kept.
	 * Entries are only added, so ids from earlier list replies can still be resolved after the
	 * file disappears from the server.
	 */
	private void addNoDuplicates(ArrayList<AptelFile> list) {
		synchronized(files) {
			// add the items of the list provided that are not yet present
			for (AptelFile nf : list) {
				boolean exists = false;
				for (AptelFile ef : files) {
					if (ef.getFileId() == nf.getFileId()) {
						exists = true;
						break;
					}
				}
				if (exists == false) {
					files.add(nf);
				}
			}
		}
	}
	

	@Override
	public void ui_getFileIdsResponseReceived(ArrayList<AptelFile> list, int msg_id) {
		// Each list reply replaces the whole tree: fileEntries is emptied and a new "/" root is
		// built.
		fileEntries.clear();
		root = new DefaultMutableTreeNode(new TreeItem(0, false, true, 0, 0, "/", null, "/", 0));
		for (AptelFile af : list) {
			// Each entry is built with the new root, and the tree model is created from that same
			// root just below.
			fileEntries.add(new StorageFileTree(af.getFilePath(), af.getFileName(), af.getFileSize(), -1, af.getFileId(), root));
		}
		
		TreeModel model = new DefaultTreeModel(root); 
	    tree.setModel(model);
	    
		// getRowCount is read again on each pass, and expanding a row adds its children as new
		// rows, so nested folders are expanded as well.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);

		// Merging into files lets later read replies map a file id to its server path and size.
		addNoDuplicates(list);
	}

	@Override
	public void ui_fireEvent_SocketClosed() {
		// Same as socketClosed, except that Login is also left enabled.
		btnConnect.setEnabled(true);
		btnLogin.setEnabled(true);
		btnExit.setEnabled(false);
		btnGetStorageInfo.setEnabled(false);
		btnGetFileList.setEnabled(false);
		btnDeleteSeleted.setEnabled(false);
		btnAllocateFile.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnSendChunks.setEnabled(false);
		btnReadLocal.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
	}

	@Override
	public void ui_doExit() {
		// The disconnect and the button reset happen only when the exit reply arrives.
		cl.exit(cl.getRandomId());
		
	}

	@Override
	public void ui_getStorageDataResponseReceived(long totalSpace, long freeSpace, long usedSpace, int msg_id) {
		// The reply gives free space before used space; each label is set from its matching
		// argument.
		lblFreeSpace.setText(Long.toString(freeSpace));
		lblTotalSpace.setText(Long.toString(totalSpace));
		lblUsedSpace.setText(Long.toString(usedSpace));
	}

	@Override
	public void ui_allocateFileResponseReceived(boolean success, int fileId, int msg_id) {
		if (success) {
			// Later writes and reads send this id. A later successful allocation replaces it.
			this.currentFileId = fileId;
			btnConnect.setEnabled(false);
			
			btnLogin.setEnabled(false);
			btnExit.setEnabled(true);
			btnGetStorageInfo.setEnabled(true);
			btnGetFileList.setEnabled(true);
			btnDeleteSeleted.setEnabled(true);
			btnAllocateFile.setEnabled(true);
			btnReadSelectedChunks.setEnabled(true);
			btnSendChunks.setEnabled(true);
			// test block
			btnReadLocal.setEnabled(true);
			btnSendToServer.setEnabled(true);
			btnReadChunkFrom.setEnabled(true);
		}
	}

	@Override
	public void ui_writeFileChunkResponseReceived(boolean success, Chunk ch, int msg_id) {
		// A reply updates each processed entry that has the same order and the same start and end.
		// A reply whose id matches no entry changes nothing.
		synchronized(chunkListProcessedModel) {
			Enumeration<ChunkRepresentation> ecr = chunkListProcessedModel.elements();
			while (ecr.hasMoreElements()) {
				ChunkRepresentation cr = ecr.nextElement();
				// if the server side did not report the same id that the client expected
				if (cr.order != msg_id) continue;
				
				if( cr.getStart() == ch.getStart() && cr.getEnd() == ch.getEnd()) {
						cr.setSuccess(success);
						cr.setError(!success);
						// if the file chunk sent in local is the same being received
						if (local_file_chunk != null && 
							sent_to_server_success == false && 
							cr.getStart() == local_file_chunk.getStart() && 
							cr.getEnd() == local_file_chunk.getEnd()) {
							// The first matching reply for the test range confirms the write and
							// enables reading it back; later replies leave the flag set.
							sent_to_server_success = true;
							btnReadLocal.setEnabled(true);
							btnSendToServer.setEnabled(true);
							btnReadChunkFrom.setEnabled(true);							
						}
					
				}
			}
		}
		// The entries were changed in place, which the list models do not detect, so both lists
		// are repainted to show the new state.
		chunkProcessedList.repaint();
		chunkListToSend.repaint();
	}

	public void ui_processFileChunkResponseReceived(boolean success, int fileId, Chunk ch, ByteBuffer file_in) throws FileNotFoundException, IOException {
		// Writes the bytes at the chunk's offsets into the path that the caller set on the chunk.
		storage.writeSegment(ch, file_in);
	}
	
	@Override
	public void ui_readFileChunkResponseReceived(boolean success, int fileId, Chunk ch, ByteBuffer file_in, int msg_id) {
		try {
			// Try to find the file to read on the base of the file Id
			AptelFile af = getFileFromFileId(fileId);
			// If it exists
			if (af != null) {
				// The local copy must stay inside the storage folder
				File storageBase = new File(storage.getFullPath("")).getCanonicalFile();
				// Both paths are made canonical, which resolves . and .. segments. Path.startsWith
				// compares whole name elements, so a sibling folder such as base2 does not count
				// as inside base. A path that falls outside the root is logged, and the chunk is
				// dropped before any local space is allocated.
				File localFile = new File(storage.getFullPath(af.getFilePath())).getCanonicalFile();
				if (!localFile.toPath().startsWith(storageBase.toPath())) {
					logger.severe("The path received for fileId " + fileId + " is outside the local storage folder");
					chunkProcessedList.repaint();
					return;
				}
				// Ensure the local space is allocated
				ch.setFullPath(storage.getFullPath(af.getFilePath()));
				// Space is reserved using the size from the last file list reply, so the local
				// file has the server's size before the chunk is written into it.
				storage.allocateSpaceIfNotExist(af.getFilePath(), af.getFileSize());
				// and write the bytes to it
				file_in.flip();
				// The buffer was flipped just before this, so writeSegment reads from position
				// zero up to the last byte received.
				try {
					this.ui_processFileChunkResponseReceived(success, fileId, ch, file_in);
				} catch (IOException e) {
					// a chunk that could not be stored locally is shown failed
					e.printStackTrace();
					success = false;
				}
				
				// Only an entry with the same message id, the same bounds and the received flag
				// set takes the result, along with the local path the bytes were written to.
				synchronized(chunkListProcessedModel) {
					Enumeration<ChunkRepresentation> ecr = chunkListProcessedModel.elements();
					while (ecr.hasMoreElements()) {
						ChunkRepresentation cr = ecr.nextElement();
						// if the server side did not report the same id that the client expected
						if (cr.order != msg_id) continue;
						// and the chunk boundaries are the same
						if (cr.getStart() == ch.getStart() && cr.getEnd() == ch.getEnd()) {
							// and this client has requested this chunk before
							if (cr.received) {
								cr.setSuccess(success);
								cr.setError(!success);
								cr.setFullPath(storage.getFullPath(af.getFilePath()));
																
								// BEGIN TEST INSTRUCTIONS
								if (local_file_chunk != null && 
										cr.getStart() == local_file_chunk.getStart() && 
										cr.getEnd() == local_file_chunk.getEnd() &&
										file_in != null && file_in.hasArray()) {
									// For the test range, the hash of the bytes read back is shown
									// next to the hash of the bytes read locally.
									String hash = HashLib.getHash(file_in.array());
									lblReadHash.setText(hash);
									cr.setSuccess(success);
									cr.setError(!success);
								}
								// END TEST INSTRUCTIONS
							}
						}
					}
				}
			} else {
				// A file id that no list reply has shown arrives here, for example a test read of
				// a file that was allocated but not listed since. In that case the bytes are
				// hashed but not stored.
				logger.warning("A chunk has been received for a non allocated local file");
				boolean recv = false;
				synchronized(chunkListProcessedModel) {
					Enumeration<ChunkRepresentation> ecr = chunkListProcessedModel.elements();
					while (ecr.hasMoreElements()) {
						ChunkRepresentation cr = ecr.nextElement();	
						// If this happened is for test purposes
						if (local_file_chunk != null && 
								remote_file_chunk != null &&  
								sent_to_server_success == true && 
								cr.getStart() == local_file_chunk.getStart() && 
								cr.order == msg_id &&
								file_in != null && file_in.hasArray()) {
							// This match checks the start offset and the message id, not the end
							// offset.
							String hash = HashLib.getHash(file_in.array());
							lblReadHash.setText(hash);
							recv = true;
							cr.setSuccess(success);
							cr.setError(!success);
						}
					}
				}
				
				// Reaching this point means the reply matched neither a known file nor the pending
				// test read.
				if (recv == false) {
					logger.severe("No file could be found with the fileId received in a Read File Chunk Message");
				}
				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CannotCreateDirectoriesFileException e) {
			e.printStackTrace();
		}
		// Repaints so that success or error flags changed in place become visible.
		chunkProcessedList.repaint();
	}

	@Override
	public void ui_deleteFileResponseReceived(boolean success, int msg_id) {
		// Only logs. The file stays in the tree until the file list is requested again.
		logger.info("File successfully deleted, refresh file list to see the changes");
	}

	@Override
	public void ui_getFileChunksResponseReceived(boolean success, List<Chunk> chunkList, int fileId, int msg_id) {
		if (success) {
			synchronized(fileEntries) {
				// The list is cleared before the matching file is searched for. If no entry has
				// this id, the list stays empty and the label keeps its old text.
				availableChunksToReadModel.clear();
				// loop stored files on the server
				for (StorageFileTree sf : fileEntries) {
					// if this is not the correct file
					if (sf.fileId != fileId) continue;
					//otherwise
					lblChunksForFile.setText("Chunks for file "+ sf.path + "(" + sf.name + ")");
					// A counter starting at 0 is the first argument of each new entry. The
					// server's chunks become display entries with offsets cast to int and the file
					// id of this reply.
					int i = 0;
					if (chunkList != null) {
						for (Chunk ch : chunkList) {
							availableChunksToReadModel.addElement(new ChunkRepresentation(i++, (int)ch.getStart(), (int)ch.getEnd(), (int)ch.getLength(), false, false, false, false, fileId));
						}
					}
					// Stops at the first entry with the matching id.
					return;
				}
			}
		} else {
			logger.severe("Message received with success equals to false. No way to process file chunks ");
		}
		
	}

	@Override
	public void ui_ExitResponseReceived(int msg_id) {
		// Disconnects and returns all buttons, and the chunk size box, to the state they had
		// before connecting.
		cl.disconnect();
		btnConnect.setEnabled(true);
		btnLogin.setEnabled(false);
		btnExit.setEnabled(false);
		btnGetStorageInfo.setEnabled(false);
		btnGetFileList.setEnabled(false);
		btnDeleteSeleted.setEnabled(false);
		btnAllocateFile.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnSendChunks.setEnabled(false);
		// test block
		btnReadLocal.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
		comboBoxChunkSize.setEnabled(false);
	}

}
