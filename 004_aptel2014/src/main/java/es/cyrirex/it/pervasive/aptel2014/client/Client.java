/*
 * Drives a non-blocking socket connection to the file server and reports every response and socket
 * event to a UI callback object. Request methods such as login, allocateFile or readFileChunk
 * build a command and hand it to send(), which queues it and adds write interest to the channel's
 * selection key. One background thread started by connect() runs the selector loop. On a write
 * event it serializes and writes every queued message and records it in sentMessages. On a read
 * event it parses incoming bytes, matches each response to a recorded request by msg_id and passes
 * it to CommandProcessor, which calls back into the process*Response methods; the loop ends when
 * the channel closes.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.UncorrelatedResponseIdException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.cmds.AllocateFileCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.DeleteFileCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.ExitCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.GetFileChunksCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.GetFileIdsCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.GetStorageDataCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.LoginCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.ReadFileChunkCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.WriteFileChunkCommand;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;
import es.cyrirex.it.pervasive.aptel2014.interfaces.IClient;
import es.cyrirex.it.pervasive.aptel2014.interfaces.UIFileServerClient;
import es.cyrirex.it.pervasive.aptel2014.process.CommandParser;
import es.cyrirex.it.pervasive.aptel2014.process.CommandProcessor;
import es.cyrirex.it.pervasive.aptel2014.responses.AllocateFileResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.DeleteFileResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetFileChunksResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetFileIdsResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetStorageDataResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.ReadFileChunkResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.WriteFileChunkResponse;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public class Client implements Runnable,IClient {

	public SocketChannel getSocketChannel() {
		return sc;
	}

	/**
	 * Shared between the caller's thread, which re-registers the channel in send(), and the
	 * selector thread in run().
	 */
	public Selector selector = null;

	public SocketChannel sc = null;

	UIFileServerClient fsc = null;

	Thread inputThread = null;

	/**
	 * Serialization buffer of 263168 bytes (256 KiB plus 1 KiB), reused for every outgoing message
	 * and cleared before each one.
	 */
	ByteBuffer out = ByteBuffer.allocate(256 * 1024 + 1024);

	/**
	 * Receive buffer of the same size; sc.read appends to it and CommandParser.parseCommand parses
	 * messages out of it.
	 */
	ByteBuffer in = ByteBuffer.allocate(256 * 1024 + 1024);
	/**
	 * Requests already written to the socket and still awaiting a response; an entry is removed
	 * when a response with its msg_id arrives.
	 */
	List<FileServerMessage> sentMessages = new ArrayList<FileServerMessage>();

	/**
	 * Messages waiting for the selector thread to write them; both send() and the write branch of
	 * run() lock it.
	 */
	Queue<FileServerMessage> outgoingQueue = new LinkedBlockingQueue<FileServerMessage>();
	final Logger logger = Logger.getLogger(Client.class.getName());

	/**
	 * The FileServerClient is held through its UIFileServerClient view, and every response and
	 * socket event is reported through it.
	 */
	public Client(FileServerClient fsc) {
		this.fsc = fsc;
	}

	// ///////////
	// REQUESTS
	// ///////////

	public int getRandomId() {
		// Returns a seven-digit id: nextInt(9000000) yields 0 to 8999999, so the result lies in
		// 1000000 to 9999999. Ids are not checked for uniqueness, so two pending requests can
		// share one.
		return new Random().nextInt(9000000) + 1000000;
	}
	

	public void connect(String server, int port) throws NumberFormatException,
			IOException {
		logger.info("Connecting to server " + server + ":" + port);
		// The channel is opened in blocking mode, so this returns only once connected; only
		// afterwards is it switched to non-blocking for use with the selector.
		sc = SocketChannel.open(new InetSocketAddress(server, port));
		sc.configureBlocking(false);
		selector = Selector.open();
		logger.info("Connected to server");
		fsc.ui_fire_event_SocketConnected();
		// Read interest is registered before the loop thread starts, so the first select already
		// watches for server data; write interest is added later by send().
		sc.register(selector, SelectionKey.OP_READ, sc);
		inputThread = new Thread(this);
		inputThread.start();

	}

	public void disconnect() {
		try {
			// Closing the channel makes sc.isOpen() false, which ends the loop in run(), and that
			// loop then closes the selector.
			if (sc.isConnected())
				sc.close();
		} catch (IOException e) {
			logger.warning("Error closing socket. It may have been already closed by the server");
		}
	}

	public void login(String username, String password,int msg_id) {
		LoginCommand loginCmd = new LoginCommand(username, password,msg_id);
		send(loginCmd);
	}

    public void allocateFile (String serverPath, String fileName, int lengthToAllocate, int msg_id) {
    	AllocateFileCommand afc = new AllocateFileCommand(msg_id,serverPath, lengthToAllocate);
    	send (afc);
    }
	
    public void writeFileChunk (Chunk chunk, File currentFile, int currentFileId, int msg_id)
    {
        try {
			WriteFileChunkCommand wfcc = new WriteFileChunkCommand(currentFileId,chunk,msg_id) ;
            RandomAccessFile raf = new RandomAccessFile (currentFile,"r");
            FileChannel ch = raf.getChannel();
            ch.position(chunk.getStart());
            // The chunk's bytes are read from its start offset into a buffer sized by its length,
            // then flipped so the command consumes them from position zero.
            ByteBuffer file_in = ByteBuffer.allocate((int) chunk.getLength());
            ch.read(file_in);
            raf.close();
            file_in.flip();
            wfcc.setFile_in(file_in);
            send (wfcc);
        		        			
		} catch (IOException e) {
			// the UI marks the chunk failed once its caller has listed it as sent
			e.printStackTrace();
			// The failure is reported on the AWT event thread, unlike server responses, which
			// reach the UI from the selector thread.
			EventQueue.invokeLater(() -> fsc.ui_writeFileChunkResponseReceived(false, chunk, msg_id));
		}

    }

	private void send(FileServerMessage fsm) {
		try {
			// add it to queue.
			synchronized (outgoingQueue) {
				outgoingQueue.add(fsm);
				// Registering an already registered channel updates the existing key's interest
				// set, so the selector thread will see the channel as writable and drain the
				// queue.
				sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, sc);
			}
		} catch (ClosedChannelException e) {
			logger.severe("The socket seems to be closed " + e.getMessage() );
			fsc.ui_fireEvent_SocketClosed ();
		}
	}

	private void verifyIncomingResponse(FileServerMessage fsr)
			throws UncorrelatedResponseIdException {
		synchronized (sentMessages) {
			// Removing inside the for-each works only because the method returns right afterwards;
			// with duplicate ids, only the first pending entry is consumed.
			for (FileServerMessage fsm : sentMessages) {
				if (fsm.msg_id == fsr.msg_id) {
					sentMessages.remove(fsm);
					return;
				}
			}
		}
		// A response whose msg_id matches no pending request is rejected here; run() logs it and
		// skips processing.
		throw new UncorrelatedResponseIdException(
				"The response received has no correlation with any previous message");

	}

	@Override
	public void run() {
		// Handle READ/WRITE events
		while (sc.isOpen()) {
			try {
				// Waits at most 500 ms, so the loop re-checks sc.isOpen() at least that often even
				// without events.
				selector.select(500);
			} catch (IOException e) {
				return; // Leave the thread on a select exception.
			}

			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			while (it.hasNext()) {
				SelectionKey sk = it.next();
				it.remove();
				selector.selectedKeys().remove(sk);

				// Read is tested first; a key that is both readable and writable keeps its write
				// interest, so the queue is drained on a later pass.
				if (sk.isValid() && sk.isReadable()) {
					try {
						synchronized (in) {
							int numbytes = 0;

							// Read the available bytes and parse them into messages
							numbytes = sc.read(in);
							FileServerMessage[] rcv = 
										CommandParser.parseCommand(in);
							for (FileServerMessage msg : rcv)
							{
								try {
									verifyIncomingResponse(msg);
									// read message buffer, verify message,
									// process it
									CommandProcessor.processClientIncommingResponse(msg,
											this);
								} catch (UncorrelatedResponseIdException e) {
									logger.severe(e.getMessage());
								}
							}
							// End of stream is checked only after parsing, so messages already
							// buffered are still delivered before the socket is treated as closed.
							if (numbytes == -1) {
								throw new ClosedChannelException();
							}
						}
					} catch (ClosedChannelException cce) {
						sk.cancel();
						try {
							sc.close();
						} catch (IOException e) {
						}

						fsc.ui_fireEvent_SocketClosed();
					} catch (IOException cce) {
						sk.cancel();
						try {
							sc.close();
							// fire UI event.
							fsc.ui_fireEvent_SocketClosed();
						} catch (IOException e) {
						}

					}
				} else if (sk.isValid() && sk.isWritable()) {
					try {
						synchronized (out) {
							synchronized (outgoingQueue) {
								// process pending queue
								while (!outgoingQueue.isEmpty()) {
									FileServerMessage msg = outgoingQueue
											.poll();
									try {
										out.clear();
										msg.serializeCommand(out);
									} catch (FileServerMessageException e) {
										e.printStackTrace();
										// A message that fails to serialize is dropped without
										// entering sentMessages, so no response is expected for
										// it.
										continue;
									} catch (NoInputConfiguredException e) {
										e.printStackTrace();
										continue;
									}

									out.flip();

									logger.info(("SEND(cli to "+sc.getRemoteAddress() +") :: "+ msg.toString()));
									int totalWritten = 0;
									// A non-blocking write may accept only part of the buffer, so
									// it is repeated until every byte is gone.
									while (out.hasRemaining())
										totalWritten += sc.write(out);
									// Recorded only after writing; since the same thread handles
									// reads, a response cannot be processed before this entry
									// exists.
									sentMessages.add(msg);
									logger.info("Written "+totalWritten
											+ " bytes to socket");
								}
								// Write interest is cleared once the queue is empty; otherwise
								// select would keep reporting the writable socket and the loop
								// would spin.
								sk.interestOps(sk.interestOps()
										& (~SelectionKey.OP_WRITE));
							}
							out.clear();
						}
					} catch (ClosedChannelException e) {
						sk.cancel();
						try {
							sc.close();
						} catch (IOException e1) {
						}
						// fire UI event.
						fsc.ui_fireEvent_SocketClosed();

					} catch (IOException e) {
						// Other I/O failures while writing close the connection through
						// disconnect() and notify the UI.
						e.printStackTrace();
						disconnect();
						fsc.ui_fireEvent_SocketClosed();
					}
				} else {
					// Reached for a cancelled key or one with neither read nor write readiness.
					System.out.println("Other event?");
				}

			}

		}
		// Reached once the channel is closed, when the selector is released.
		try {
			selector.close();
		} catch (IOException e) {
		}

	}

	public void getFileList(int msg_id) {
		GetFileIdsCommand gfic = new GetFileIdsCommand(msg_id);
		send(gfic);		
	}

	public void getFileChunks(int fileId, int msg_id) {
		GetFileChunksCommand gfcc = new GetFileChunksCommand(fileId,msg_id);
		send (gfcc);		
	}

	public void deleteFile(int fileId, int msg_id) {
		DeleteFileCommand dfc = new DeleteFileCommand (fileId,msg_id);
		send(dfc);
		
	}

	public void getStorageData(int msg_id) {
		GetStorageDataCommand gsdc = new GetStorageDataCommand(msg_id);
		send(gsdc);
		
	}

	public void exit(int msg_id) {
		ExitCommand ec = new ExitCommand (msg_id);
		send (ec);
		
	}

	/**
	 * The chunk names the range to fetch; the data comes back through
	 * processReadFileChunkResponse.
	 */
	public void readFileChunk(ChunkRepresentation cr,int currentFileId, int msg_id) {
		ReadFileChunkCommand rfcc = new ReadFileChunkCommand(currentFileId, cr, msg_id);
			send (rfcc);
	}

	// /////////////////////////////////
	// UI Notifications to interface.
	// /////////////////////////////////

	public void processLoginResponse(LoginResponse lr) {
		// The process*Response methods are invoked by CommandProcessor on the selector thread and
		// forward the response fields, with the msg_id, to the matching UI callback.
		fsc.ui_loginResponseReceived(lr.loggedIn, lr.msg_id);
	}

	public void processGetFileIdsResponse(GetFileIdsResponse gfir) {
		fsc.ui_getFileIdsResponseReceived (gfir.getList(),gfir.msg_id);
	}

	public void processExitResponse(ExitResponse msg) {
		fsc.ui_ExitResponseReceived(msg.msg_id);
		
	}

	@Override
	public void processGetStorageDataResponse(GetStorageDataResponse msg) {
		fsc.ui_getStorageDataResponseReceived(msg.getTotalSpace(),msg.getFreeSpace(),msg.getUsedSpace(),msg.msg_id);		
	}

	@Override
	public void processAllocateFileResponse(AllocateFileResponse msg) {
		fsc.ui_allocateFileResponseReceived(msg.isSuccess(),msg.getFileId(),msg.msg_id);
		
	}

	@Override
	public void processWriteFileChunkResponse(WriteFileChunkResponse msg) {
		fsc.ui_writeFileChunkResponseReceived(msg.isSuccess(),msg.getChunk(),msg.msg_id);
		
	}

	@Override
	public void processReadFileChunkResponse(ReadFileChunkResponse msg) {
		fsc.ui_readFileChunkResponseReceived(msg.isSuccess(),msg.getFileId(), msg.getChunk(), msg.getFile_in(),msg.msg_id);
	
	}

	@Override
	public void processDeleteFileResponse(DeleteFileResponse msg) {
		fsc.ui_deleteFileResponseReceived(msg.isSuccess(),msg.msg_id);
		
	}

	@Override
	public void processGetFileChunksResponse(GetFileChunksResponse msg) {
		fsc.ui_getFileChunksResponseReceived(msg.isSuccess(),msg.getChunkList(),msg.getFileId(),msg.msg_id);
		
	}

}
