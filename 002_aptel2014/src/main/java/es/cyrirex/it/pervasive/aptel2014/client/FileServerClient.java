/*
 * Swing test client for a chunked file server: it builds one absolutely positioned window, turns
 * button presses into requests on a ServerConnection, and updates the window when ClientView
 * callbacks report the replies. Normal order is connect, login, then file list and storage info; a
 * loaded local file gets space allocated on the server, which returns the file token, and is then
 * cut into chunks that can be written selectively. A test area reads a byte range locally, shows
 * its MD5, sends it, waits for the write confirmation that sets the ready flag, reads the range
 * back and shows the MD5 of the returned data. Replies are matched to rows of sentChunksList by
 * request id and byte range, and the files from the last file list are cached in transferFiles so
 * that chunks read back can be stored in the local FileStore.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.exceptions2.ReadException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.StorageException;
import es.cyrirex.it.pervasive.aptel2014.storageFiles.StorageFileTree;
import es.cyrirex.it.pervasive.aptel2014.storageFiles.TreeItem;
import es.cyrirex.it.pervasive.aptel2014.storage.FileTransfer;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStorage;
import es.cyrirex.it.pervasive.aptel2014.storage2.FileStore;
import es.cyrirex.it.pervasive.aptel2014.view.ClientView;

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
import java.util.Iterator;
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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Test class for the file server
 * 
 */
public class FileServerClient implements ClientView, ActionListener, TreeSelectionListener {
	/*
	 * Information to read when writting and read when checking
	 * the data is correctly stored
	 */
	private ByteBuffer chunkBuffer = null;
	/**
	 * Range of the test chunk read from the local file with the Read local file chunk button; its
	 * start and end identify the write and read replies that belong to the test.
	 */
	private ChunkLog writeLog = null;
	/**
	 * Range requested back from the server in the test area; onChunkRead checks it is non-null
	 * before showing a hash on the path for files without a local transfer record.
	 */
	private ChunkLog readLog = null;
	/**
	 * Becomes true only when onChunkWritten sees the reply for the current writeLog range, and is
	 * reset whenever a new file or a new test range is read; the read-back button refuses to work
	 * while it is false.
	 */
	private boolean ready = false;
	
	private Logger logger = Logger.getLogger(FileServerClient.class.getName());
	private JButton connect;
	private JTextField tfHost;
	private JTextField tfPort;
	private JTextField tfUsername;
	private JTextField tfPassword;
	private JButton login;
	private JButton btnLoadFile;
	private JButton btnStorageInfo;
	private JButton btnFileList;
	private JButton btnDelete;
	private JButton btnReadSelectedChunks;
	private JButton btnExit;
	private JButton btnAllocateSpace;
	private JButton btnWriteSelectedChunks;
	private JButton btnReadLocalFileChunk;
	private JButton btnSendToServer;
	private JButton btnReadChunkFrom;
	private JComboBox<String> chunkSize;
	private JTextField tfPathAtServer;
	private JTextField tfLocalStart;
	private JLabel localPath;
	private JLabel size;
	private JLabel sizeUnit;
	private JTree tree;
	private JLabel totalSpace;
	private JLabel usedSpace;
	private JLabel freeSpace;
	
	private JScrollPane scrollPane_1;
	private JScrollPane scrollPane;
	
	private JFileChooser fc;
	/**
	 * Created once in the constructor with this window as its listener, so every reply arrives
	 * through the ClientView methods below.
	 */
	private ServerConnection connection;
	/**
	 * Tree entries built from the latest file list; onChunkList scans it to find the file whose id
	 * equals the token in the reply.
	 */
	private List<StorageFileTree> fileEntries = null;
	/**
	 * Cache of files announced by the server, keyed by token; entries are only added, never
	 * removed, so files from earlier lists stay here after a new list arrives.
	 */
	private ArrayList<FileTransfer> transferFiles = new ArrayList<FileTransfer>();
	/**
	 * Local store used both to read ranges of the chosen local file and to save chunks that come
	 * back from the server.
	 */
	private SegmentStorage storage = null; 
	private File localFile;
	private String localFilePath;
	/**
	 * File token returned by a successful allocation; it stays -1 until onSpaceAllocated succeeds,
	 * and every write and read request sends the current value.
	 */
	private int token = -1;
	/**
	 * Labels shown in the chunk size combo box; the position of each label is also its index into
	 * chunkSizeBytes.
	 */
	private String[] chunkSizes = new String[]{"256 Bytes","512 Bytes","1 KByte","2 KByte",
			"8 KByte","16 KBytes","32 KByte","64 Kbyte"};
	/**
	 * Byte counts parallel to chunkSizes, so selecting the fifth label, 8 KByte, gives index 4 and
	 * a chunk size of 8192 bytes.
	 */
	private int chunkSizeBytes[]= new int[]{256,512,1024,2048,8192,16384,32768,65536};
	private JList<ChunkLog> sentChunks;
	/**
	 * Rows for every write and read that was sent; the reply callbacks change the success and
	 * failure flags of these same objects and then repaint the list.
	 */
	private DefaultListModel<ChunkLog> sentChunksList = new DefaultListModel<ChunkLog>();
	/**
	 * Chunks computed by loadChunks for the local file; writeSelectedChunks adds the same objects
	 * to sentChunksList, so a write reply changes what both lists show.
	 */
	private DefaultListModel<ChunkLog> chunksToWriteList = new DefaultListModel<ChunkLog>();
	private JList<ChunkLog> chunksToWrite;
	private JLabel chunkTitle;
	
	/**
	 * Queues a ClientLauncher on the Swing event thread rather than building the window on the
	 * main thread.
	 */
	public static void main(String[] args) {
		/*
		 Dispatches event (in this case call to create the client).
		 */
		EventQueue.invokeLater(new ClientLauncher());
	}
	

	JFrame frame;

	private JTextField tfLocalEnd;
	
	/**
	 * Sets up the look of the window, all its controls and their listeners, leaves only Connect
	 * enabled, and opens the local store.
	 */
	public FileServerClient() throws IOException {
		// The font defaults have to be set before any component is created, because Swing
		// components read UIManager defaults when they are constructed.
		UIManager.put("Button.font", new javax.swing.plaf.FontUIResource("Tahoma", Font.BOLD, 11));
		UIManager.put("ToggleButton.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("RadioButton.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("CheckBox.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("ColorChooser.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("ComboBox.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 10));
		UIManager.put("Label.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 12));
		UIManager.put("List.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 10));
		UIManager.put("MenuBar.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("MenuItem.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("RadioButtonMenuItem.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("CheckBoxMenuItem.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("Menu.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("PopupMenu.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("OptionPane.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("Panel.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("ProgressBar.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("ScrollPane.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("Viewport.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("TabbedPane.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("Table.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("TableHeader.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("TextField.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 12));
		UIManager.put("PasswordField.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("TextArea.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("TextPane.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("EditorPane.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("TitledBorder.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("ToolBar.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("ToolTip.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));
		UIManager.put("Tree.font", new javax.swing.plaf.FontUIResource("Serif", Font.PLAIN, 8));

		
		frame = new JFrame();
		frame.setTitle("File Server Client");

		frame.setBounds(100, 100, 920, 747);
		// Closing the window ends the whole process.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		fc = new JFileChooser();

		connect = new JButton("Connect");
		connect.setBounds(253, 11, 89, 23);
		connect.addActionListener(this);
		
		tfHost = new JTextField();
		tfHost.setBounds(99, 12, 144, 20);
		// The host, port, username and password fields start with default values so a local server
		// can be tested without typing anything.
		tfHost.setText("127.0.0.1");
		tfHost.setColumns(10);

		tfPort = new JTextField();
		tfPort.setBounds(99, 34, 86, 20);
		tfPort.setText("8888");
		tfPort.setColumns(10);
		
		JLabel lblNameOrAddress = new JLabel("Name or address");
		lblNameOrAddress.setBounds(10, 15, 89, 14);
		
		JLabel lblNewLabel_1 = new JLabel("Port");
		lblNewLabel_1.setBounds(10, 37, 89, 14);

		tfUsername = new JTextField();
		tfUsername.setBounds(427, 12, 86, 20);
		tfUsername.setText("1001");
		tfUsername.setColumns(10);

		tfPassword = new JTextField();
		tfPassword.setBounds(427, 34, 86, 20);
		tfPassword.setText("1001");
		tfPassword.setColumns(10);
		
		JLabel lblNewLabel = new JLabel("Username");
		lblNewLabel.setBounds(369, 15, 48, 14);

		JLabel lblNewLabel_2 = new JLabel("password");
		lblNewLabel_2.setBounds(369, 37, 48, 14);

		login = new JButton("Login");
		login.setBounds(424, 65, 73, 23);
		login.addActionListener(this);
		

		btnStorageInfo = new JButton("Get storage info");
		btnStorageInfo.setBounds(545, 11, 111, 23);
		btnStorageInfo.addActionListener(this);

		btnFileList = new JButton("Get file list");
		btnFileList.setBounds(10, 72, 89, 23);
		btnFileList.addActionListener(this);

		btnLoadFile = new JButton("Load local file");
		btnLoadFile.setBounds(10, 271, 99, 23);
		btnLoadFile.addActionListener(this);
		
		JScrollPane scrollPane_4 = new JScrollPane();
		scrollPane_4.setBounds(10, 535, 893, 163);
		
		scrollPane_1 = new JScrollPane();
		scrollPane_1.setBounds(306, 120, 597, 130);

		localPath = new JLabel(".");
		localPath.setBounds(117, 275, 351, 14);
		
		JLabel destination = new JLabel("Path at server");
		destination.setBounds(20, 295, 89, 14);
		
		tfPathAtServer = new JTextField();
		tfPathAtServer.setBounds(115, 292, 788, 20);
		tfPathAtServer.setColumns(10);
		
		
		btnAllocateSpace = new JButton("Allocate Space Server");
		btnAllocateSpace.setBounds(633, 271, 175, 23);
		btnAllocateSpace.addActionListener(this);
		
		size = new JLabel("0");
		size.setBounds(488, 275, 102, 14);
		
		btnWriteSelectedChunks = new JButton("Write Selected Chunks");
		btnWriteSelectedChunks.setBounds(687, 320, 216, 23);
		btnWriteSelectedChunks.addActionListener(this);

		chunkSize = new JComboBox<String>(chunkSizes);
		chunkSize.setBounds(115, 317, 155, 20);
		chunkSize.addActionListener(this);
		
		JLabel lblNewLabel_3 = new JLabel("Chunk Size");
		lblNewLabel_3.setBounds(20, 320, 89, 14);
		
		sizeUnit = new JLabel("bytes");
		sizeUnit.setBounds(596, 275, 27, 14);
		
		scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 345, 893, 113);

		// The tree is built here, but onFileList later replaces its model with one based on a new
		// root node.
		tree = new JTree(root);
		tree.setBounds(10, 102, 291, 169);
		// Only one node can be selected, so getLastSelectedPathComponent names the single file
		// that Delete and the chunk list act on.
		tree.getSelectionModel().setSelectionMode
		        (TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);

		sentChunks = new JList<ChunkLog>(sentChunksList);
		scrollPane_4.setViewportView(sentChunks);
		sentChunks.setLayoutOrientation(JList.VERTICAL);

		chunksToWrite = new JList<ChunkLog>(chunksToWriteList);
		// Several chunks can be selected at once, and writeSelectedChunks sends each selected
		// chunk.
		chunksToWrite.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		chunksToWrite.setLayoutOrientation(JList.VERTICAL);
		// A visible row count of -1 lets the list show as many rows as fit in the scroll pane.
		chunksToWrite.setVisibleRowCount(-1);
		scrollPane.setViewportView(chunksToWrite);

		/**
		 * The data model that corresponds to the tree structure and has the root
		 * of the tree structure.
		 */
		root = new DefaultMutableTreeNode(
				new TreeItem(0, false, true, 0, 0, "/",
						null, "/", 0));
		// With no layout manager every component is placed by the setBounds call made on it.
		frame.getContentPane().setLayout(null);
		frame.getContentPane().add(tree);
		frame.getContentPane().add(scrollPane_1);
		
		// Shows the chunks the server reports for the selected file; readSelectedChunks reads back
		// the ones selected here.
		storedChunks = new JList<ChunkLog>(storedChunksList);
		scrollPane_1.setViewportView(storedChunks);
		frame.getContentPane().add(lblNameOrAddress);
		frame.getContentPane().add(tfHost);
		frame.getContentPane().add(connect);
		frame.getContentPane().add(lblNewLabel_1);
		frame.getContentPane().add(tfPort);
		frame.getContentPane().add(btnFileList);
		frame.getContentPane().add(lblNewLabel);
		frame.getContentPane().add(lblNewLabel_2);
		frame.getContentPane().add(tfUsername);
		frame.getContentPane().add(tfPassword);
		frame.getContentPane().add(btnStorageInfo);
		frame.getContentPane().add(login);

		frame.getContentPane().add(btnWriteSelectedChunks);
		frame.getContentPane().add(btnLoadFile);
		frame.getContentPane().add(destination);
		frame.getContentPane().add(lblNewLabel_3);
		frame.getContentPane().add(chunkSize);
		frame.getContentPane().add(tfPathAtServer);

		frame.getContentPane().add(localPath);
		frame.getContentPane().add(size);
		frame.getContentPane().add(sizeUnit);
		frame.getContentPane().add(btnAllocateSpace);
		frame.getContentPane().add(scrollPane);
		frame.getContentPane().add(scrollPane_4);

		JLabel lblTotalSpace = new JLabel("Total space (bytes)");
		lblTotalSpace.setBounds(666, 15, 102, 14);
		frame.getContentPane().add(lblTotalSpace);

		JLabel lblUsedSpace = new JLabel("Used space (bytes)");
		lblUsedSpace.setBounds(666, 37, 102, 14);
		frame.getContentPane().add(lblUsedSpace);
		
		JLabel lblFreeSpace = new JLabel("Free space (bytes)");
		lblFreeSpace.setBounds(666, 58, 102, 14);
		frame.getContentPane().add(lblFreeSpace);
		
		totalSpace = new JLabel("0");
		totalSpace.setBounds(771, 15, 132, 14);
		frame.getContentPane().add(totalSpace);
		
		usedSpace = new JLabel("0");
		usedSpace.setBounds(771, 37, 132, 14);
		frame.getContentPane().add(usedSpace);
		
		freeSpace = new JLabel("0");
		freeSpace.setBounds(771, 58, 132, 14);
		frame.getContentPane().add(freeSpace);
		
		chunkTitle = new JLabel("Chunks for file <select file on the tree first to view chunks>");
		chunkTitle.setBounds(306, 103, 307, 14);
		frame.getContentPane().add(chunkTitle);
		
		btnDelete = new JButton("Delete Seleted");
		btnDelete.setBounds(109, 72, 125, 23);
		btnDelete.addActionListener(this);
		frame.getContentPane().add(btnDelete);

		// Passing this registers the window as the receiver of every server callback.
		connection = new ServerConnection(this);
		
		fileEntries = new ArrayList<StorageFileTree>();
		

		login.setEnabled(false);

		btnStorageInfo.setEnabled(false);
		
		btnReadSelectedChunks = new JButton("Read Selected Chunks");
		btnReadSelectedChunks.setBounds(633, 99, 270, 23);
		btnReadSelectedChunks.addActionListener(this);
		frame.getContentPane().add(btnReadSelectedChunks);
		
		btnExit = new JButton("Exit");
		btnExit.setEnabled(false);
		btnExit.setBounds(507, 65, 73, 23);
		btnExit.addActionListener(this);
		frame.getContentPane().add(btnExit);
		
		tfLocalStart = new JTextField();
		tfLocalStart.setText("0");
		tfLocalStart.setColumns(10);
		tfLocalStart.setBounds(68, 482, 117, 20);
		frame.getContentPane().add(tfLocalStart);
		
		tfLocalEnd = new JTextField();
		tfLocalEnd.setText("1024");
		tfLocalEnd.setColumns(10);
		tfLocalEnd.setBounds(68, 504, 117, 20);
		frame.getContentPane().add(tfLocalEnd);
		
		JLabel lblStart = new JLabel("Start");
		lblStart.setBounds(10, 485, 48, 14);
		frame.getContentPane().add(lblStart);
		
		JLabel lblEnd = new JLabel("End");
		lblEnd.setBounds(10, 507, 48, 14);
		frame.getContentPane().add(lblEnd);
		
		btnReadLocalFileChunk = new JButton("Read local file chunk");
		btnReadLocalFileChunk.addActionListener(this);
		btnReadLocalFileChunk.setBounds(195, 482, 147, 20);
		frame.getContentPane().add(btnReadLocalFileChunk);
		
		btnSendToServer = new JButton("Send to server");
		btnSendToServer.setBounds(195, 504, 147, 20);
		btnSendToServer.addActionListener(this);
		frame.getContentPane().add(btnSendToServer);
		
		btnReadChunkFrom = new JButton("Read chunk from sever");
		btnReadChunkFrom.setBounds(352, 504, 147, 20);
		btnReadChunkFrom.addActionListener(this);
		frame.getContentPane().add(btnReadChunkFrom);
		
		
		JLabel lblTestDataIs = new JLabel("Test data is correctly stored and read (this operations do not write locally but writes in the server)");
		lblTestDataIs.setBounds(10, 469, 503, 14);
		frame.getContentPane().add(lblTestDataIs);
		
		JLabel lblHashOfThe = new JLabel("Hash written data");
		lblHashOfThe.setBounds(531, 469, 111, 14);
		frame.getContentPane().add(lblHashOfThe);
		
		JLabel lblHashOfThe_1 = new JLabel("Hash read data");
		lblHashOfThe_1.setBounds(531, 485, 86, 14);
		frame.getContentPane().add(lblHashOfThe_1);
		
		writtenDataHash = new JLabel("-");
		writtenDataHash.setBounds(634, 469, 269, 14);
		frame.getContentPane().add(writtenDataHash);
		
		readDataHash = new JLabel("-");
		readDataHash.setBounds(634, 485, 269, 14);
		frame.getContentPane().add(readDataHash);

		// Starting state: only Connect works, and each later step enables the controls it allows.
		connect.setEnabled(true);
		login.setEnabled(false);
		btnExit.setEnabled(false);
		btnStorageInfo.setEnabled(false);
		btnFileList.setEnabled(false);
		btnDelete.setEnabled(false);
		btnAllocateSpace.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnWriteSelectedChunks.setEnabled(false);
		btnReadLocalFileChunk.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
		chunkSize.setEnabled(false);
		
		// Local store used for ranges read from disk and for chunks read back from the server.
		storage = new FileStore("tmpStorage",4096L);

		
	}

	/**
	 * Dispatches on the source of the event; the checks are separate ifs, and only the early
	 * returns in the test area stop the method before its end.
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		/*
		 * called when the user presses a button 
		 * (mouse pressed and released over a button or certain 
		 * combination of keyboard and button) or fires an event
		 * with source being one of the elements of the window
		 */
		Object evtSource = arg0.getSource();
		if (evtSource == connect) {
			try {
				String host = tfHost.getText();
				String portText = tfPort.getText();
				// A port that is not a number is only logged, and the buttons keep their current
				// state.
				int port = Integer.parseInt(portText);
				// If the connection fails, the IOException skips the button changes below, so
				// Connect stays enabled for another try.
				connection.connectToServer(host, port);
				// After a successful connection only Login is enabled; the other buttons wait for
				// onLoginResult.
				connect.setEnabled(false);
				login.setEnabled(true);
				btnExit.setEnabled(false);
				btnStorageInfo.setEnabled(false);
				btnFileList.setEnabled(false);
				btnDelete.setEnabled(false);
				btnAllocateSpace.setEnabled(false);
				btnReadSelectedChunks.setEnabled(false);
				btnWriteSelectedChunks.setEnabled(false);
				btnReadLocalFileChunk.setEnabled(false);
				btnSendToServer.setEnabled(false);
				btnReadChunkFrom.setEnabled(false);
			} catch (NumberFormatException e) {
				logger.severe(e.getMessage());
			} catch (IOException e) {
				logger.severe(e.getMessage());
				JOptionPane.showMessageDialog(frame, "Cannot connect: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		} 

		if (evtSource == login) {
			try {
				String username = tfUsername.getText();
				String password = tfPassword.getText();
				// Each request gets a new id from ServerConnection.newRequestId; the login result
				// arrives later through onLoginResult.
				connection.sendLoginRequest(username, password,
						ServerConnection.newRequestId());
			} catch (NumberFormatException e) {
				logger.severe(e.getMessage());
			}
		}

		if (evtSource == btnFileList) {
			try {
				connection.sendFileListRequest(ServerConnection.newRequestId());
			} catch (NumberFormatException e) {
				logger.severe(e.getMessage());
			}
		}
		
		/**
		 * A file is loaded into the application using a {@link JFileChooser}
		 */
		if(evtSource == btnLoadFile){
			//Handle open button action.
	        int returnVal = fc.showOpenDialog(frame);

	        // The chosen file becomes the source for allocation, chunk listing and the test area.
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	            localFile = fc.getSelectedFile();
	            localFilePath = localFile.getAbsolutePath();
	            localPath.setText(localFilePath.replace('\\', '/'));
	            size.setText(localFile.length()+"");
	            // Proposes a server path with a random directory from 0 to 99, for example
	            // /relative-42/data.bin for a file named data.bin.
	            String relativePath = "/relative-"+new Random().nextInt(100)+"/"+localFile.getName();
	            tfPathAtServer.setText(relativePath);
	            logger.info("Opening: " + localFile.getName() + ".");
	            // Loading a new file drops any earlier test range, its buffer and its ready flag,
	            // so an old confirmation cannot enable the read-back for the new file.
	            if(localFile.exists()){
	            	//start operation here
	            	writeLog = null;
	            	chunkBuffer = null;
		        	readLog = null;
		        	ready = false;
	            	btnAllocateSpace.setEnabled(true);
	            	btnWriteSelectedChunks.setEnabled(true);
	            	btnReadLocalFileChunk.setEnabled(false);
	        		btnSendToServer.setEnabled(false);
	        		btnReadChunkFrom.setEnabled(false);
	        		chunkSize.setEnabled(true);
	            }else{
	            	//show error on log
	            	logger.info("File does not exist. something wrong happened");
	            }
	        } else {
	            logger.info("Open command cancelled by user.");
	        }		
		}//end if open
		
		if(evtSource == btnStorageInfo) {
			connection.sendStatusRequest(ServerConnection.newRequestId());
		}
		
		if(evtSource == btnAllocateSpace){
			String remotePath = tfPathAtServer.getText();
			// The size sent is the number shown in the size label, which holds the file length set
			// when the file was loaded.
			int size = Integer.valueOf(this.size.getText());
			if(localFile == null){
				JOptionPane.showMessageDialog(frame,
					    "Load a file to work with","Error",JOptionPane.ERROR_MESSAGE);				
			}else{
				if(remotePath.length() == 0){
					JOptionPane.showMessageDialog(frame,
						    "Type a relative path including file name, e.g. mydir/myfile.txt","Error",JOptionPane.ERROR_MESSAGE);
				}else{
					// The token arrives later in onSpaceAllocated; until then write requests still
					// carry the old token.
					connection.sendAllocateRequest(remotePath, size, ServerConnection.newRequestId());
					btnReadLocalFileChunk.setEnabled(true);
	        		btnSendToServer.setEnabled(false);
	        		btnReadChunkFrom.setEnabled(false);
				}
			}
		}
		
		if(evtSource == btnWriteSelectedChunks){
			writeSelectedChunks();			
		}
		
		// Changing the chunk size recomputes the list of chunks to write.
		if(evtSource == chunkSize){
			loadChunks();
		}		
	
		if (evtSource == btnDelete){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)
					tree.getLastSelectedPathComponent();
			if (node == null){
				JOptionPane.showMessageDialog(frame,
					    "Select a file from the tree first","Error",JOptionPane.ERROR_MESSAGE);				

			}else{
				TreeItem fileNode = 
						(TreeItem) node.getUserObject();
		        // Only leaf nodes are deleted, so selecting a directory node does nothing here;
		        // the tree refreshes only when the file list is requested again.
		        if (node.isLeaf()){ 
		        	connection.sendDeleteRequest(fileNode.getFileId(), 
		        			ServerConnection.newRequestId());
		        }
			}			
		}

		if (evtSource == btnExit) {
			// The server reply to this request arrives through onSessionClosed, which disconnects
			// and resets the buttons.
			connection.sendCloseRequest(ServerConnection.newRequestId());
		}

		if (evtSource == btnReadSelectedChunks) {
			readSelectedChunks();
		}
		

		
		if(evtSource == btnReadLocalFileChunk){
        	// Reads an inclusive byte range of the local file into memory, shows its MD5 and
        	// enables Send to server.
        	int startInt = 0, endInt=0;
        	btnSendToServer.setEnabled(false);
        	if(localFile == null){
        		JOptionPane.showMessageDialog(frame,
    				    "load a local file first (button load file)","Error",JOptionPane.ERROR_MESSAGE);        		
        		return;
        	}
        	try {
				 startInt = Integer.parseInt(tfLocalStart.getText());
				 endInt = Integer.parseInt(tfLocalEnd.getText());
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(frame,
					    "Please select a correct number as start and end","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
        	// End must be greater than start, so a range of one byte cannot be chosen here.
        	if(endInt <= startInt){
        		JOptionPane.showMessageDialog(frame,
    				    "Please select a correct number as start and end, check end is bigger than start","Error",JOptionPane.ERROR_MESSAGE);        		
        		return;        		
        	}
        	// End must be below the file length: for a 1000-byte file the largest end allowed is
        	// 999, so the default range 0 to 1024 needs a file longer than 1024 bytes.
        	if(endInt >= localFile.length()){
        		JOptionPane.showMessageDialog(frame,
    				    "The file is "+localFile.length()+" long. Cannot read until position "+endInt,"Error",JOptionPane.ERROR_MESSAGE);        		
        		return;        		        		
        	}

        	// A new request id is taken for the test chunk, and the current token is stored with
        	// it.
        	writeLog = new ChunkLog(ServerConnection.newRequestId(),
        			startInt,endInt, true, false, false, false, this.token);
			// The buffer holds exactly the range length reported by writeLog.
			chunkBuffer = ByteBuffer.allocate((int) writeLog.getLength());
			String error = null;
			ready = false;
			try {
				writeLog.setFilePath(localFilePath);
				// Reads through the same FileStore used for downloaded chunks, after pointing the
				// chunk at the local file path.
				storage.readChunk(writeLog,chunkBuffer);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				error = e.getMessage();
			} catch (ReadException e) {
				e.printStackTrace();
				error = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				error = e.getMessage();
			}
			// Any failure clears the test range, so Send to server cannot send a range that was
			// not read.
			if(error != null){
				JOptionPane.showMessageDialog(frame,
					    "Error "+error,"Error",JOptionPane.ERROR_MESSAGE);
				writeLog = null;
				chunkBuffer = null;
				return;
			}
			if(chunkBuffer.hasArray()){
				byte bytes[] = chunkBuffer.array();
				// The hash covers the whole backing array of the buffer, which was allocated at
				// the range length.
				String hash = DigestUtils.md5Hex(bytes);
				writtenDataHash.setText(hash);
			}
        	btnSendToServer.setEnabled(true);
        	btnReadLocalFileChunk.setEnabled(true);
        	btnSendToServer.setEnabled(true);
        	btnReadChunkFrom.setEnabled(false);
		}
		
		/*
		 * Sends the data of the read local chunk to the server.
		 */
		if(evtSource == btnSendToServer){
        	// Send to server only works after a successful local read has filled writeLog and
        	// chunkBuffer.
        	if(writeLog == null || chunkBuffer == null ){
        		JOptionPane.showMessageDialog(frame,
    				    "Configure start and end appropriatelly before pressing send to server","Error",JOptionPane.ERROR_MESSAGE);
        		btnReadChunkFrom.setEnabled(false);
        		return;
        	}
			// The call is given the local file and writeLog rather than chunkBuffer, and the
			// request id is the one already stored in writeLog, which the write reply must echo.
			connection.sendChunkData(writeLog, localFile, token, writeLog.id);
			// Marks the row as sent before it is added to the list, so the list shows it as
			// requested.
			writeLog.writeRequested=true;  //this is actually requested
			addChunk(writeLog);
		}		
		
		if(evtSource == btnReadChunkFrom){
        	// The read-back needs a confirmed write: ready is set only by the write reply for this
        	// same range.
        	if(writeLog == null || chunkBuffer == null || !ready){
        		JOptionPane.showMessageDialog(frame,
    				    "Configure start and end appropriatelly, press send to server, wait for possitive response and then read it","Error",JOptionPane.ERROR_MESSAGE);
        		return;
        	}
        	// Requests the same start and end that were written, under a new request id, so
        	// onChunkRead can match the reply to this row.
        	readLog = new ChunkLog(ServerConnection.newRequestId(),
        			(int)writeLog.getStart(),
        			(int)writeLog.getEnd(),
        			false, true, false, false, token);
			connection.sendReadRequest(readLog, token, readLog.id);
			readLog.readRequested=true;  //this is actually requested
			addChunkEntry(readLog);
        }

	}

	/**
	 * Selecting a file node asks the server for its chunk list; the reply fills storedChunks
	 * through onChunkList.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent arg0) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                tree.getLastSelectedPathComponent();

		if (node == null){
			//nothing is selected.
			return;
		}
		
		TreeItem nodeInfo = (TreeItem) node.getUserObject();
        // Only leaves request a chunk list, so directory nodes are ignored.
        if (node.isLeaf()){ 
        	connection.sendChunkListRequest(nodeInfo.getFileId(), ServerConnection.newRequestId());
        }
	}
	
	/**
	 * Sends one read request per selected stored chunk and adds that chunk to the sent list.
	 */
	private void readSelectedChunks(){
		List<ChunkLog> values = storedChunks.getSelectedValuesList();
		for (int i = 0; i < values.size(); i++) {
			ChunkLog element = values.get(i);
			int id = ServerConnection.newRequestId();
			connection.sendReadRequest(element, token, id);
			// The chunk's id is replaced by the request id, because onChunkRead matches rows by
			// request id, start, end and the read flag.
			element.id = id;
			element.readRequested=true;  //this is actually requested
			addChunkEntry(element);
		}		
	}
	
	/**
	 * Splits the local file into consecutive inclusive ranges of the selected size and computes a
	 * hash for each, replacing the previous list.
	 */
	private void loadChunks(){
		int index = chunkSize.getSelectedIndex();
		int selectedChunkSize = chunkSizeBytes[index];
		if(localFile == null){
			// Falls back to the saved path when no File object is set.
			localFile = new File(localFilePath);
		}
		// The length is cast to int, so the split is only correct for files that fit in an int.
		int length = (int) localFile.length();
		int id = 1;
		chunksToWriteList.removeAllElements();
		RandomAccessFile rfile = null;
		try {
			// If the file cannot be opened, an error is shown but the chunks are still listed,
			// just without hashes.
			rfile = new RandomAccessFile(localFile, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Error "+e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
		// Ids start at 1, and chunk n starts at (n-1) times the chunk size; with 256-byte chunks,
		// chunk 1 covers 0 to 255 and chunk 2 covers 256 to 511.
		while(length>0){
			ChunkLog log = new ChunkLog();
			log.id = id;
			log.setStart((id-1)*selectedChunkSize);
			// When fewer bytes remain than a full chunk, the last chunk ends at start plus
			// remaining minus one; for a 600-byte file that is 512 to 599.
			if(selectedChunkSize > length){
				//there is less than a whole chunk, copy the missing
				log.setEnd(log.getStart()+length-1L);
			}else{
				log.setEnd((id*selectedChunkSize)-1);
			}
			// The remaining byte count shrinks by the length of each chunk until the loop ends.
			length = (int) (length - log.getLength());
			if(rfile != null){
				log.computeHash(rfile);
			}
			id++;
			log.writeRequested = false;
			chunksToWriteList.addElement(log);
		}
		try {
			if(rfile != null) rfile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends every chunk selected in the to-write list and moves each into the sent list, where
	 * onChunkWritten will later update it.
	 */
	private void writeSelectedChunks(){
		List<ChunkLog> values = chunksToWrite.getSelectedValuesList();
		Iterator<ChunkLog> it = values.iterator();
		while(it.hasNext()){
			ChunkLog log = it.next();
			// A new request id is set before sending, because onChunkWritten matches rows by this
			// id and by the chunk range.
			log.id = ServerConnection.newRequestId();
			connection.sendChunkData(log, localFile, token, log.id);
			log.writeRequested=true;
			addChunk(log);
		}
	}
	
	/**
	 * Adds a sent write to the shared list that onChunkWritten scans.
	 */
	private void addChunk(ChunkLog value){
		sentChunksList.addElement(value);
	}
	
	/**
	 * Adds a sent read to the same list, which onChunkRead scans.
	 */
	private void addChunkEntry(ChunkLog value){
		sentChunksList.addElement(value);
	}
	
	
	
	
	/**
	 * The server asks for login again: Connect and Login are enabled and every session button is
	 * disabled.
	 */
	@Override
	public final void onLoginRequired() {
		connect.setEnabled(true);
		login.setEnabled(true);
		btnExit.setEnabled(false);
		btnStorageInfo.setEnabled(false);
		btnFileList.setEnabled(false);
		btnDelete.setEnabled(false);
		btnAllocateSpace.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnWriteSelectedChunks.setEnabled(false);
		btnReadLocalFileChunk.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
		
	}

	/**
	 * Disconnects and puts the window back to its starting state, with the chunk size box disabled
	 * as well.
	 */
	@Override
	public final void onSessionClosed() {
		connection.disconnect();
		connect.setEnabled(true);
		login.setEnabled(false);
		btnExit.setEnabled(false);
		btnStorageInfo.setEnabled(false);
		btnFileList.setEnabled(false);
		btnDelete.setEnabled(false);
		btnAllocateSpace.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnWriteSelectedChunks.setEnabled(false);
		btnReadLocalFileChunk.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
		chunkSize.setEnabled(false);
		
	}

	/**
	 * The connection is gone, so only Connect is enabled again; the chunk size box is left as it
	 * was.
	 */
	@Override
	public final void onDisconnected() {
		connect.setEnabled(true);
		login.setEnabled(false);
		btnExit.setEnabled(false);
		btnStorageInfo.setEnabled(false);
		btnFileList.setEnabled(false);
		btnDelete.setEnabled(false);
		btnAllocateSpace.setEnabled(false);
		btnReadSelectedChunks.setEnabled(false);
		btnWriteSelectedChunks.setEnabled(false);
		btnReadLocalFileChunk.setEnabled(false);
		btnSendToServer.setEnabled(false);
		btnReadChunkFrom.setEnabled(false);
	}

	/**
	 * A successful login enables the session buttons; allocation and writing stay off until a file
	 * is loaded, and a failed login is only logged.
	 */
	@Override
	public final void onLoginResult(boolean success) {
		if(success){
			connect.setEnabled(false);
			login.setEnabled(false);
			btnExit.setEnabled(true);
			btnStorageInfo.setEnabled(true);
			btnFileList.setEnabled(true);
			btnDelete.setEnabled(true);
			btnAllocateSpace.setEnabled(false);
			btnReadSelectedChunks.setEnabled(true);
			btnWriteSelectedChunks.setEnabled(false);
			btnReadLocalFileChunk.setEnabled(false);
			btnSendToServer.setEnabled(false);
			btnReadChunkFrom.setEnabled(false);
		}else{
			logger.severe("Login unsuccessfull");
		}
		
	}

	/**
	 * Shows the three values in bytes as the server sent them.
	 */
	@Override
	public final void onStorageInfo(long totalBytes, long freeBytes, long usedBytes) {
		this.freeSpace.setText(Long.toString(freeBytes));
		this.totalSpace.setText(Long.toString(totalBytes));
		this.usedSpace.setText(Long.toString(usedBytes));
	}

	/**
	 * Stores the new file token and enables every button; a failed allocation changes nothing.
	 */
	@Override
	public final void onSpaceAllocated(boolean success, int fileToken) {
		if(success){
			this.token = fileToken;
			connect.setEnabled(false);
			login.setEnabled(false);
			btnExit.setEnabled(true);
			btnStorageInfo.setEnabled(true);
			btnFileList.setEnabled(true);
			btnDelete.setEnabled(true);
			btnAllocateSpace.setEnabled(true);
			btnReadSelectedChunks.setEnabled(true);
			btnWriteSelectedChunks.setEnabled(true);
			btnReadLocalFileChunk.setEnabled(true);
			btnSendToServer.setEnabled(true);
			btnReadChunkFrom.setEnabled(true);
		}
	}

	/**
	 * Linear search under the lock of transferFiles; returns the first file whose token matches,
	 * or null when none matches.
	 */
	private FileTransfer findTransferFile(int fileToken) {
		synchronized (this.transferFiles) {
			FileTransfer transferFile = null;
			boolean found = false;
			Iterator<FileTransfer> it = this.transferFiles.iterator();
			while (it.hasNext() && !found) {
				transferFile = it.next();
				found = transferFile.getToken() == fileToken;
			}
			if (found) {
				return transferFile;
			} else {
				return null;
			}
		}

	}
	
	/**
	 * Adds each given file whose token is not yet cached; a repeated token within the given list
	 * is also skipped, because the first copy has already been added by then.
	 */
	private void addTransferFiles(ArrayList<FileTransfer> tfs) {
		synchronized (this.transferFiles) {
			Iterator<FileTransfer> it = tfs.iterator();
			while (it.hasNext()) {
				FileTransfer tf = it.next();
				boolean found = false;
				Iterator<FileTransfer> it2 = this.transferFiles.iterator();
				while (it2.hasNext() && !found) {
					FileTransfer currentTF = it2.next();
					found = currentTF.getToken() == tf.getToken();
				}
				if (!found) {
					this.transferFiles.add(tf);
				}
			}
		}
	}
	
	/**
	 * The root of the tree structure to keep the file list to work with.
	 */
	private DefaultMutableTreeNode root;
	
	private JList<ChunkLog> storedChunks;
	private DefaultListModel<ChunkLog> storedChunksList = new DefaultListModel<ChunkLog>();
	private JLabel writtenDataHash;
	private JLabel readDataHash;
	
	/**
	 * Rebuilds the tree from scratch for each file list and then merges the files into the token
	 * cache used by onChunkRead.
	 */
	@Override
	public final void onFileList(ArrayList<FileTransfer> currentTransferFiles) {
		fileEntries.clear();
		// A fresh root is made for each list, so files from the previous list do not stay in the
		// tree.
		root = new DefaultMutableTreeNode(
				new TreeItem(0, false, true, 0, 0, "/",
						null, "/", 0));
		Iterator<FileTransfer> it = currentTransferFiles.iterator();
		while (it.hasNext()) {
			FileTransfer transferFile = it.next();
			// Each StorageFileTree is given the new root, and the file token is used as the
			// entry's file id.
			StorageFileTree fileEntry = new StorageFileTree(transferFile.getFilePath(),
					transferFile.getFileName(), transferFile.getSize(), -1,
					transferFile.getToken(), root);
			fileEntries.add(fileEntry);
		}

		
		DefaultTreeModel model = new DefaultTreeModel(root);
		tree.setModel(model);
		// The row count is read again on every pass, so rows revealed by expanding a node are
		// expanded as well and the whole tree ends up open.
		for(int i = 0; i <tree.getRowCount(); i++){
			tree.expandRow(i);
		}
		// The cache is updated only after the tree, and cached entries are never removed, even for
		// files missing from this list.
		addTransferFiles(currentTransferFiles);
	}

	/**
	 * Marks every sent row with this request id and this range as successful or failed, and
	 * enables the read-back when it confirms the test write.
	 */
	@Override
	public final void onChunkWritten(boolean success, Segment c, int requestID) {
		synchronized (sentChunksList) {
			Enumeration<ChunkLog> elements = sentChunksList.elements();
			while(elements.hasMoreElements()){				
				ChunkLog log = elements.nextElement();
				if(log.id == requestID && 
						log.getStart() == c.getStart() && 
						log.getEnd() == c.getEnd()){
					log.successful = success;
					log.failed = !success;
					// The ready check runs only once per test range; after ready is set, later
					// replies for the same range change only the row flags.
					if(writeLog != null && !ready){
						//if this is the requested writeLog response, then it's safe
						//to try reading the written chunk
						if(log.getStart() == writeLog.getStart() && log.getEnd() == writeLog.getEnd()){
							ready = true;
				        	btnReadLocalFileChunk.setEnabled(true);
				        	btnSendToServer.setEnabled(true);
				        	btnReadChunkFrom.setEnabled(true);
						}
					}
				}
			}			
		}
		// Both lists are repainted because a written chunk object appears in the to-write list and
		// in the sent list.
		this.sentChunks.repaint();
		this.chunksToWrite.repaint();
	}
	
	/**
	 * Stores a chunk that was read back into the local file of the same name when its token is
	 * cached, or, without a cached file, only shows the hash for the test area.
	 */
	@Override
	public final void onChunkRead(boolean success, int fileToken, Segment c,
			ByteBuffer chunkData, int requestId) {
		try{
			FileTransfer currentFile = this.findTransferFile(fileToken);
			if (currentFile != null) {
				// The chunk is redirected to the local copy of the server path before it is
				// written.
				c.setFilePath(this.storage.fullPath(currentFile.getFilePath()));
				// verifyFile is called with the expected file size before the chunk is written.
				this.storage.verifyFile(currentFile.getFilePath(), currentFile
						.getSize());
				// flip sets the limit to the current position and the position to zero, so
				// writeChunk reads from the start of the received data.
				chunkData.flip();
				try {
					this.storage.writeChunk(c, chunkData);
				} catch (IOException e) {
					// a chunk that could not be stored locally is shown failed
					e.printStackTrace();
					// A failed local write marks the row as failed even if the server read
					// succeeded.
					success = false;
				}
				synchronized (sentChunksList) {
					Enumeration<ChunkLog> elements = sentChunksList.elements();
					while(elements.hasMoreElements()){				
						ChunkLog log = elements.nextElement();
						// Only rows sent as reads can match, so a write row with the same id and
						// range is left untouched.
						if(log.id == requestId && 
								log.getStart() == c.getStart() && 
								log.getEnd() == c.getEnd() && 
								log.readRequested){
							log.successful = success;
							log.failed = !success;
							log.setFilePath(this.storage.fullPath(currentFile.getFilePath()));
							//if this is the written chunk, show the hash of the data read
							if(writeLog != null &&
								log.getStart() == writeLog.getStart() && log.getEnd() == writeLog.getEnd() && 
								chunkData != null && chunkData.hasArray()){
								// The hash covers the whole backing array of the buffer, not only
								// the bytes up to its limit.
								byte bytes[] = chunkData.array();
								String hash = DigestUtils.md5Hex(bytes);
								readDataHash.setText(hash);
								log.successful = success;
								log.failed = !success;
							}				
						}
					}
											
				}
			} else {
				// Path for a token with no cached file, such as a test chunk read before the file
				// list was requested.
				boolean processed = false;
				logger.warning("A chunk has been received for a non allocated local file");
				synchronized (sentChunksList) {
					Enumeration<ChunkLog> elements = sentChunksList.elements();
					while(elements.hasMoreElements()){				
						ChunkLog log = elements.nextElement();
						// Matches on the start of the test range and the request id, and only
						// after the test write was confirmed and the read-back was sent.
						if(writeLog != null && readLog != null && ready &&
								log.getStart() == writeLog.getStart() && log.id == requestId &&
								chunkData != null && chunkData.hasArray()){
							byte bytes[] = chunkData.array();
							String hash = DigestUtils.md5Hex(bytes);
							readDataHash.setText(hash);
							processed = true;
							log.successful = success;
							log.failed = !success;
						}
					}										
				}
				// A reply that matches no test row is only logged.
				if (!processed) {			
					logger
						.severe("No file could be found with the fileId received in a Read File Chunk Message");
				}
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}
		this.sentChunks.repaint();
	}

	
	/**
	 * Replaces the stored chunk list with the chunks of the first file entry whose id equals the
	 * token, and renames the title after that file.
	 */
	@Override
	public final void onChunkList(boolean success, List<Segment> chunks, int fileToken) {
		if (success) {
			synchronized (this.fileEntries) {
				// The list is cleared before the search, so it stays empty when no file entry
				// matches the token.
				storedChunksList.clear();
				Iterator<StorageFileTree> it = this.fileEntries.iterator();
				while (it.hasNext()) {
					StorageFileTree fileEntry = 
							it.next();
					if (fileEntry.fileId == fileToken) {
						this.chunkTitle.setText("Chunks for file "
								+ fileEntry.name +
								"(" + fileEntry.path +")");
						// Rows are numbered from 0 in the order the server sent them;
						// readSelectedChunks replaces these numbers with request ids before
						// reading.
						int i = 0;
						// A null chunk list leaves the list empty, with the title already changed
						// to the file.
						if (chunks != null) {
							Iterator<Segment> it2 = chunks.iterator();
							while (it2.hasNext()) {
								Segment chunk = it2.next();
								//have to cast to chunklog to show correct info
								storedChunksList.addElement(new ChunkLog(i++,
										(int)chunk.getStart(),(int)chunk.getEnd(),false,false,false,false,fileToken));
							}
						}
						break;
					}
				}
			}

		} else {
			// A failed chunk list leaves the shown list and title unchanged.
			logger
					.severe("Message received with success equals to false. No way to process file chunks ");
		}
	}

	/**
	 * The tree is not refreshed; the deleted file stays visible until the file list is requested
	 * again.
	 */
	@Override
	public final void onFileDeleted() {
		logger.info("File successfully deleted, refresh file list to see the changes");
	}


}
