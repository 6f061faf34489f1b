/*
 * Runs a TCP file-storage server that takes requests from clients and answers them. The
 * constructor binds the port, creates the FileStore and the read and write threads, then blocks
 * forever in an accept loop. Each client becomes a ClientConnection registered for reads on the
 * ReadThread selector. The ReadThread parses incoming messages and calls the on* handlers here on
 * its own thread. Each handler looks up a FileTransfer by token in entries, acts on it or on
 * storage, and answers through enqueueMessage, which registers the channel with the write thread.
 */
package es.cyrirex.it.pervasive.aptel2014.server;

import es.cyrirex.it.pervasive.aptel2014.storage.FileTransfer;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentList;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.FileAllocationException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.InsufficientSpaceException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.OverlapException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.ReadException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.SegmentNotFoundException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.StorageException;
import es.cyrirex.it.pervasive.aptel2014.network.ChannelWrapper;
import es.cyrirex.it.pervasive.aptel2014.network.EventListener;
import es.cyrirex.it.pervasive.aptel2014.storage2.FileStore;
import es.cyrirex.it.pervasive.aptel2014.messages.AllocateFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.DeleteFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetFileChunksMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.ReadFileChunkMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.WriteFileChunkMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkDataResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkInfoMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileCreateResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileDeleteResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.StorageStatusResponse;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileServer implements EventListener
{
	private ReadThread readThread = null;
	private ServerWriteThread writeThread = null;
	private FileStore storage = null;
	/**
	 * Open file transfers, identified by the token that FileTransfer hands out; clients send that
	 * token back as the file id, and findEntry matches it.
	 */
	private ArrayList<FileTransfer> entries = new ArrayList<FileTransfer>();

	private Vector<ClientConnection> connections;
	/**
	 * Used only as the initial capacity of connections; the accept loop does not compare against
	 * it.
	 */
	private int maxConnections = 20;

	private static Logger LOGGER = Logger.getLogger(FileServer.class.getName());
	
	/**
	 * Never returns normally: after setup it loops on accept forever, so the call in main blocks
	 * for the life of the process.
	 */
	private FileServer(int port, String path, int size) throws IOException
	{
		final ServerSocketChannel server = ServerSocketChannel.open();
		
		SocketAddress socketAddress = new InetSocketAddress(port);
		// The backlog of 10 caps how many not-yet-accepted connections the OS queues.
		server.bind(socketAddress, 10);
		connections = new Vector<ClientConnection>(maxConnections);
		this.storage = new FileStore(path, size);

		LOGGER.log(Level.INFO, "Listening at " + port);

		// initialize the reading and writing threads
		this.readThread = new ReadThread(this);
		this.writeThread = new ServerWriteThread(this);

		// the accept loop.
		while (true)
		{
			// The server channel is left in blocking mode, so this waits until a client connects.
			SocketChannel channel = server.accept();
			InetSocketAddress otherEndpoint = (InetSocketAddress) channel
					.getRemoteAddress();

			LOGGER.log(Level.INFO, "Client from "
					+ otherEndpoint.getAddress().getHostAddress() + " : "
					+ otherEndpoint.getPort() + " - is now connected");

			// Both buffer arguments are 256 * 1024 + 1024 = 263168 bytes, the same fixed size
			// ClientConnection allocates anyway.
			ClientConnection client = new ClientConnection(channel, readThread,
					writeThread, 256 * 1024 + 1024, 256 * 1024 + 1024, false);
			
			// register the new connection with the read thread's selector
			channel.configureBlocking(false);
			// The lock order matters. The read thread holds selectorLock for as long as select()
			// blocks, and register would wait on that blocked select. Holding keyLock first, then
			// calling wakeup, makes select return and release selectorLock. The read thread then
			// stalls on keyLock, so it cannot re-enter select before this register completes.
			synchronized (readThread.keyLock)
			{
				readThread.selector.wakeup();
				synchronized (readThread.selectorLock)
				{
					channel.register(readThread.selector, SelectionKey.OP_READ,
							client);
				}
			}

			// add the new client to the list of open connections.
			connections.add(client);
		}
	}
	
	/**
	 * Called by ReadThread when a channel reports closed. keyFor returns null for a selector the
	 * channel was never registered with, and a channel only reaches the write selector once a
	 * response has been queued. That null dereference is what the catch blocks absorb.
	 */
	public void removeConnection(ClientConnection conn) {
		LOGGER.info("Removing connection with endpoint " + conn.remoteAddress);
		connections.remove(conn);
		// deregister the channel from the read and write selectors
		try {
			conn.getChannel().keyFor(readThread.selector).cancel();
		} catch (Exception e) {
			readThread.logger.warning("Exception raised after deregistration. May not be an error.");
		}
		try {
			conn.getChannel().keyFor(writeThread.selector).cancel();
		} catch (Exception e) {
			writeThread.logger.warning("Exception raised after deregistration. May not be an error.");
		}
	}
	
	/**
	 * Main process for the server part of the APTEL file transfer program.
	 * @param args the port to listen at and the available storage size in bytes
	 */
	public static void main (String args[])
	{
		// args[0] is the port and args[1] the storage quota in bytes. Parsing happens outside the
		// try, so missing or non-numeric arguments end main with an uncaught exception.
		int port = Integer.parseInt(args[0]);
		int size = Integer.parseInt(args[1]);
		
		try
		{

			// start listening for new connections.
			new FileServer(port, "data", size);
		} catch (UnknownHostException e)
		{
			System.out.println("UnknownHostException :: ... " + e.getMessage());
		} catch (ConnectException e)
		{
			System.out.println("ConnectException :: ... " + e.getMessage());
		} catch (IOException e)
		{
			System.out.println("IOException :: ... " + e.getMessage());
		} catch (Exception e)
		{
			System.out.println("Exception :: ... " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onLogin (final Message msg, final ChannelWrapper conn)
	{
		// Every login is accepted; the reply only echoes the request id.
		LoginResponse reply = new LoginResponse(true, msg.msgId);
		conn.enqueueMessage(reply);
	}

	/**
	 * The connection is removed from connections even when the channel is null or no longer
	 * connected. An IOException from close skips that removal.
	 */
	public void closeChannel(SocketChannel chan, ChannelWrapper conn) {
		try {
			LOGGER.info("SRV (closing) ");
			if (chan != null && chan.isConnected())
				chan.close();
			connections.remove(conn);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear scan under the entries lock; returns null when no transfer has the token, which
	 * handlers turn into token -1 and success false.
	 */
	private FileTransfer findEntry(int token) {
		FileTransfer tmp = null;
		synchronized (entries) {
			Iterator<FileTransfer> itr = entries.iterator();
			while(itr.hasNext()) {
				FileTransfer p = itr.next();
				if(p.getToken() == token) {
					tmp = p;
					break;
				}
			}
			return tmp;
		}
	}
    
	@Override
	public void onFileDelete (Message msg, ChannelWrapper conn)
	{
		DeleteFileMessage delMsg = (DeleteFileMessage) msg;
		// The entry is dropped only if FileStore actually deleted the file, so a failed delete
		// leaves it listed and retryable.
		FileTransfer ft = findEntry(delMsg.getFileId());
		int token = -1;
		boolean success = false;
		
		if(ft != null) {
			token = ft.getToken();
			try {
				success = storage.deleteFile(ft.getFullPath());
			} catch(FileNotFoundException e) {
				success = false;
			}
			if(success) {
				synchronized(entries) {
					entries.remove(ft);
				}
			}
		}
		FileDeleteResponse response = new FileDeleteResponse(success, token, msg.msgId);
		conn.enqueueMessage(response);
	}

	@Override
	public void onChunkData(Message msg, ChannelWrapper conn) {
		ReadFileChunkMessage rdMsg = (ReadFileChunkMessage)msg;
		FileTransfer ft = findEntry(rdMsg.getFileId());
		int token = -1;
		ByteBuffer buff = null;
		Segment s = null;
		boolean success = false;
		
		if(ft != null) {
			try {
				// The buffer is sized from the reserved segment, not the requested range. The
				// reply carries the segment when reservation succeeded, otherwise the original
				// range, so the client can match it either way.
				s = ft.reserveSegment(rdMsg.getRange().getStart(), rdMsg.getRange().getEnd());
				
				buff = ByteBuffer.allocate((int)s.getLength());
				ft.readChunk(s, buff);
				token = ft.getToken();
				success = true;
			} catch (ReadException | IOException | SegmentNotFoundException e) {
				success = false;
			}
		}
		ChunkDataResponse response = new ChunkDataResponse(success, msg.msgId, token, s != null ? s : rdMsg.getRange());
		response.setData(buff);
		conn.enqueueMessage(response);
	}

	@Override
	public void onChunkInfo(Message msg, ChannelWrapper conn) {
		WriteFileChunkMessage chnkMsg = (WriteFileChunkMessage)msg;
		FileTransfer ft = findEntry(chnkMsg.getFileId());
		int token = -1;
		Segment s = null;
		boolean success = false;
		
		if(ft != null) {
			try {
				// Order: allocate the range (OverlapException if it clashes), write, then commit
				// so the segment is only marked done after its bytes are on disk.
				s = ft.allocateSegment(chnkMsg.getRange().getStart(), chnkMsg.getRange().getEnd());
                // flip turns the chunk for reading: limit becomes the fill position and position
                // 0. writeChunk then writes exactly the received bytes at segment start plus bytes
                // already written.
                chnkMsg.getChunk().flip();
				ft.writeChunk(s, chnkMsg.getChunk());
				ft.commitSegment(s);
				token = ft.getToken();
				success = true;
			} catch (FileNotFoundException e) {
				success = false;
                e.printStackTrace();
			} catch (IOException e) {
				success = false;
                e.printStackTrace();
			} catch (OverlapException e) {
				success = false;
                e.printStackTrace();
			}
		} else {
            LOGGER.severe("Target equals null, the chunk is not written");
        }
		// s may be non-null even when success is false, if the failure came after allocation.
		ChunkInfoMessage response = new ChunkInfoMessage(success, msg.msgId, token, s);
		conn.enqueueMessage(response);
	}

	@Override
	public void onFileCreate(Message msg, ChannelWrapper conn) {
		AllocateFileMessage createMessage = (AllocateFileMessage)msg;
		boolean success = false;
		int token = -1;
		try {
			// baseName goes through fullPath, which throws StorageException for paths escaping the
			// storage root. For example, "../x" normalizes outside the base folder and ends as
			// success false.
			String name = storage.baseName(createMessage.getFilePath());
			FileTransfer transfer = new FileTransfer(name, createMessage.getFilePath(), createMessage.getSize(), storage);
			// The token stored here is what later delete, read, write and list messages must send
			// as their file id.
			entries.add(transfer);
			token = transfer.getToken();
			success = true;
		} catch (StorageException | FileAllocationException | InsufficientSpaceException | IOException e1) {
			success = false;
		}
		FileCreateResponse response = new FileCreateResponse(msg.msgId, success, token);
		conn.enqueueMessage(response);
	}

	@Override
	public void onChunkList(Message msg, ChannelWrapper conn) {
		GetFileChunksMessage chnkList = (GetFileChunksMessage)msg;
		List<Segment> l = new ArrayList<Segment>();
		FileTransfer ft = null;
		SegmentList sl = null;
		int token = chnkList.getFileId();
		boolean success = false;
		//retrieve file transfer in question
		if((ft = findEntry(token)) != null) {
			//retrieve its associated segment list
			if((sl = ft.getSegments()) != null) {
				// Only COMPLETED segments are reported. An unknown token or a transfer without a
				// segment list yields an empty list with success false.
				l = sl.getByStatus(SegmentStatus.COMPLETED);
				success = true;
			}
		}
		ChunkListResponse response = new ChunkListResponse(success, token, l, msg.msgId);
		conn.enqueueMessage(response);
	}

	@Override
	public void onFileList(Message msg, ChannelWrapper conn) {
		FileListResponse response = new FileListResponse(entries, msg.msgId);
		conn.enqueueMessage(response);
	}

	@Override
	public void onStorageStatus(Message msg, ChannelWrapper conn) {
		// All three figures come from FileStore's own counters, set from the quota and adjusted on
		// allocation and deletion, not from the real disk.
		StorageStatusResponse response = new StorageStatusResponse(storage.getTotalSize(), storage.getFreeSpace(), storage.getUsedSpace(), msg.msgId);
		conn.enqueueMessage(response);
	}

	@Override
	public void onExit(Message msg, ChannelWrapper conn) {
		// The flag is set before the ExitResponse is queued, so it is already visible when the
		// write side handles that reply. ClientConnection sets closing to true whatever the
		// argument is.
		conn.markClosing(true);
		conn.enqueueMessage(new ExitResponse(msg.msgId));
	}
}
