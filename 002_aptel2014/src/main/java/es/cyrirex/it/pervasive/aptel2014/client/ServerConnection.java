/*
 * Runs the client side of the file-server protocol over one non-blocking SocketChannel.
 * connectToServer opens the socket and starts a worker thread running the selector loop in run;
 * the send methods build request messages and pass them to enqueue, which queues them and adds
 * write interest. The loop serializes queued messages through writeBuffer and records each in
 * sentMessages; on reads it parses replies, drops any whose msgId matches no recorded request, and
 * passes the rest through MessageDispatcher to the handle methods, which forward results to the
 * view. Socket loss is reported with view.onDisconnected.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.exceptions.AsciiEncodingException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.NotConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.UncorrelatedResponseIdException;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;
import es.cyrirex.it.pervasive.aptel2014.messages.ReadFileChunkMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.ExitMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.AllocateFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetFilesIdsMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.LoginMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetFileChunksMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.DeleteFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.WriteFileChunkMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetStorageDataMessage;
import es.cyrirex.it.pervasive.aptel2014.view.ClientView;
import es.cyrirex.it.pervasive.aptel2014.network.MessageHandler;
import es.cyrirex.it.pervasive.aptel2014.parsing.MessageParser;
import es.cyrirex.it.pervasive.aptel2014.parsing.MessageDispatcher;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileDeleteResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkDataResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkInfoMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.StorageStatusResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileCreateResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;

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

/** Negotiates with a server process, using java NIO.
 */
public class ServerConnection implements MessageHandler, Runnable {
    /**
     * Set by connectToServer; the worker thread and enqueue both use them, so no send method may
     * run before a connection exists.
     */
    public Selector         selector = null;
    public SocketChannel    socket   = null;

    ClientView view = null;
    Thread     worker  = null;

    /**
     * Both buffers are fixed-size and reused: writeBuffer holds one serialized message at a time,
     * and readBuffer accumulates socket reads and is handed to MessageParser.parseMessages after
     * each read.
     */
    private ByteBuffer writeBuffer = ByteBuffer.allocate(263168);
    private ByteBuffer readBuffer = ByteBuffer.allocate(263168);

    /**
     * Requests fully written to the socket, kept until a reply with the same msgId arrives; a
     * reply with no entry here is logged and never dispatched.
     */
    private List<Message>  sentMessages   = new ArrayList<Message>(); // add sent, remove on correlation
    /**
     * Filled by caller threads through enqueue and drained by the worker thread; both sides lock
     * on this queue.
     */
    private Queue<Message> outgoing   = new LinkedBlockingQueue<Message>();
    final Logger logger = Logger.getLogger(ServerConnection.class.getName());


    /**
     * Returns a random seven-digit id in 1000000..9999999, since nextInt(9000000) yields
     * 0..8999999; values are drawn independently on each call.
     */
    public static int newRequestId() {
        return new Random().nextInt(9000000) + 1000000;
    }


    public ServerConnection(final FileServerClient fileServerClient) {
        this.view = fileServerClient;
    }


    /**
     * Order matters: the socket connects in blocking mode, then is switched to non-blocking and
     * registered with a new selector before the worker starts, because run calls select at once
     * and enqueue re-registers on that same selector. The view is asked for login only after the
     * worker runs, so a login request can be sent immediately.
     */
    public final void connectToServer(final String host, final int port) throws IOException {
        logger.info("Connecting to server " + host + ":" + port);
        this.socket = SocketChannel.open(new InetSocketAddress(host, port));
        this.socket.configureBlocking(false);
        this.selector = Selector.open();
        this.socket.register(this.selector, SelectionKey.OP_READ, this.socket);
        this.worker = new Thread(this);
        this.worker.start();
        logger.info("Connected to server");
        this.view.onLoginRequired();
    }


    /**
     * Closing the channel also ends the worker loop, which repeats only while the socket is open;
     * a close failure is only logged.
     */
    public final void disconnect() {
        try {
            this.socket.close();
        } catch (IOException e) {
            logger.warning("Error closing socket. It may have been already closed by the server");
        }
    }


    public final void sendLoginRequest(final String user, final String password, int requestId) {
        enqueue(new LoginMessage(user, password, requestId));
    }


    public final void sendAllocateRequest(final String path, final int size, final int requestId) {
        enqueue(new AllocateFileMessage(requestId, path, size));
    }


    /**
     * Reads the chunk's bytes from localFile, starting at its start offset and sized by its
     * length, into a fresh buffer, then flips it so the message sees them from position zero. The
     * length must fit in an int. Bytes reach the wire only when the worker drains the queue.
     */
    public final void sendChunkData(final Segment chunk, final File localFile, final int fileId, final int requestId) {
        try (final RandomAccessFile physicalFile = new RandomAccessFile(localFile, "r")) {
            final WriteFileChunkMessage request = new WriteFileChunkMessage(fileId, chunk, requestId);
            final FileChannel fileChannel = physicalFile.getChannel();
            fileChannel.position(chunk.getStart());
            final ByteBuffer readbuffer = ByteBuffer.allocate((int) chunk.getLength());
            fileChannel.read(readbuffer);
            readbuffer.flip();
            request.setChunk(readbuffer);
            enqueue(request);
        } catch (IOException e) {
            e.printStackTrace();
            // the view marks the chunk failed once its caller has listed it as sent
            EventQueue.invokeLater(() -> this.view.onChunkWritten(false, chunk, requestId));
        }
    }


    /**
     * Holds the outgoing lock while adding the message and re-registering with read and write
     * interest, so the worker, which clears write interest under the same lock, cannot miss a
     * message added just after it drained the queue. Registering an already registered channel
     * replaces its interest set, taking effect by the next select at the latest.
     */
    private void enqueue(final Message message) {
        try {
            synchronized(this.outgoing) {
                this.outgoing.add(message);
                this.socket.register(this.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, this.socket);
            }
        } catch (ClosedChannelException e) {
            this.logger.severe("The socket seems to be closed " + e.getMessage());
            this.view.onDisconnected();
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void run() {
        // The 500 ms select timeout lets the loop re-check socket.isOpen regularly, so a
        // disconnect from another thread ends the worker.
        do {
            try {
                this.selector.select(500L);
                Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();
                while(it.hasNext()) {
                    SelectionKey selectedKey = it.next();
                    it.remove();
                    this.selector.selectedKeys().remove(selectedKey);
                    if(selectedKey.isValid() && selectedKey.isReadable()) {
                        // Read!
                        try {
                            synchronized(this.readBuffer) {
                                // Every complete message in the buffer is parsed and dispatched
                                // before the end-of-stream check below, so replies arriving with
                                // the final read are still handled; -1 then becomes a
                                // ClosedChannelException and takes the disconnect path.
                                int nBytesRead = this.socket.read(this.readBuffer);
                                Message[] received = MessageParser.parseMessages(this.readBuffer);
                                for(Message m : received) {
                                    try {
                                        synchronized(this.sentMessages) {
                                            boolean match = false;
                                            for(Message transmitted : this.sentMessages) {
                                                if(transmitted.msgId == m.msgId) {
                                                    match = true;
                                                    // Removing during the for-each is followed at once
                                                    // by break, so the iterator is never used after the
                                                    // list changed.
                                                    this.sentMessages.remove(transmitted);
                                                    break;
                                                }
                                            }
                                            if(!match) {
                                                throw new UncorrelatedResponseIdException("The response received has no correlation with any previous message");
                                            }
                                        }
                                        // Handlers run here on the worker thread, not the Swing
                                        // event thread.
                                        MessageDispatcher.dispatchClientMessage(m, this);
                                    } catch (UncorrelatedResponseIdException ex) {
                                        this.logger.severe(ex.getMessage());
                                    }
                                }
                                if(nBytesRead == -1) {
                                    throw new ClosedChannelException();
                                }
                            }
                        } catch (ClosedChannelException e) {
                            // Cancel the key and close the socket so the outer loop ends after
                            // this pass.
                            selectedKey.cancel();
                            try {
                                this.socket.close();
                            } catch (IOException ignored) {
                            }
                            this.view.onDisconnected();
                        } catch (IOException e) {
                            selectedKey.cancel();
                            try {
                                this.socket.close();
                                this.view.onDisconnected();
                            } catch(IOException ignored) {
                            }
                        }
                    } else if(selectedKey.isValid() && selectedKey.isWritable()) {

                        try {
                            // Lock order is writeBuffer then outgoing; enqueue takes only
                            // outgoing.
                            synchronized(this.writeBuffer) {
                                synchronized(this.outgoing) {
                                    while(!this.outgoing.isEmpty()) {
                                        final Message request = this.outgoing.poll();
                                        try {
                                            // A message that fails to serialize is skipped and
                                            // never added to sentMessages, so no reply is waited
                                            // for.
                                            this.writeBuffer.clear();
                                            request.write(this.writeBuffer);
                                        } catch (NotConfiguredException e) {
                                            e.printStackTrace();
                                            continue;
                                        } catch (AsciiEncodingException e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        this.writeBuffer.flip();

                                        logger.info("SEND(cli to " + this.socket.getRemoteAddress() + ") :: " + request.toString());
                                        int written = 0;
                                        // A non-blocking write can take only part of the buffer,
                                        // so this spins until every byte is out; written totals
                                        // them for the log.
                                        while(this.writeBuffer.hasRemaining()) {
                                            int nBytesWritten = this.socket.write(this.writeBuffer);
                                            written += nBytesWritten;
                                        }
                                        this.sentMessages.add(request);
                                        logger.info("Written " + written + " bytes to socket");
                                    }
                                    // Dropping write interest once the queue is empty stops the
                                    // selector from reporting the writable socket on every pass;
                                    // enqueue sets it again for the next message.
                                    selectedKey.interestOps(selectedKey.interestOps() & ~SelectionKey.OP_WRITE);
                                }
                                this.writeBuffer.clear();
                            }
                        } catch (ClosedChannelException e) {
                            selectedKey.cancel();
                            try {
                                    this.socket.close();
                            } catch (IOException ignored) {
                            }
                            this.view.onDisconnected();
                        } catch (IOException e) {
                            e.printStackTrace();
                            disconnect();
                            this.view.onDisconnected();
                        }
                    } else {
                        // Reached for a key that is invalid or neither readable nor writable.
                        System.out.println("Other event?");
                    }
                }
            } catch(IOException ignore) {
                // A failing select ends the worker after telling the view.
                this.view.onDisconnected();
                break;
            }
        } while(this.socket.isOpen());
        // The selector is closed once the loop exits by either route.
        try {
            this.selector.close();
        } catch (IOException ignored) {
        }
    }


    public final void sendFileListRequest(int requestId) {
        enqueue(new GetFilesIdsMessage(requestId));
    }


    public final void sendChunkListRequest(int fileId, int requestId) {
        enqueue(new GetFileChunksMessage(fileId, requestId));
    }


    public final void sendDeleteRequest(int fileId, int requestId) {
        enqueue(new DeleteFileMessage(fileId, requestId));
    }


    public final void sendStatusRequest(int requestId) {
        enqueue(new GetStorageDataMessage(requestId));
    }


    public final void sendCloseRequest(int requestId) {
        enqueue(new ExitMessage(requestId));
    }


    public final void sendReadRequest(final ChunkLog chunk, final int fileId, final int requestId) {
        enqueue(new ReadFileChunkMessage(fileId, chunk, requestId));
    }

    // replies forwarded to the view
    @Override
    public final void handle(LoginResponse loginReply) {
        this.view.onLoginResult(loginReply.loggedIn);
    }

    @Override
    public final void handle(FileListResponse fileListReply) {
        this.view.onFileList(fileListReply.getFiles());
    }

    @Override
    public final void handle(ExitResponse exitReply) {
        this.view.onSessionClosed();
    }

    @Override
    public final void handle(StorageStatusResponse storageReply) {
        this.view.onStorageInfo(storageReply.getTotal(), storageReply.getFree(), storageReply.getUsed());
    }

    @Override
    public final void handle(FileCreateResponse allocateReply) {
        this.view.onSpaceAllocated(allocateReply.getSuccess(), allocateReply.getFileId());
    }

    /**
     * The reply's msgId is passed on as the request id, alongside the chunk and success flag.
     */
    @Override
    public final void handle(ChunkInfoMessage writeReply) {
        this.view.onChunkWritten(writeReply.getSuccess(), writeReply.getChunk(), writeReply.msgId);
    }

    @Override
    public final void handle(ChunkDataResponse readReply) {
        this.view.onChunkRead(readReply.getWithData(), readReply.getFileId(), readReply.getChunk(), readReply.getData(), readReply.msgId);
    }

    /**
     * Only a successful delete reaches the view; a failed one produces no callback.
     */
    @Override
    public final void handle(FileDeleteResponse deleteReply) {
        if (deleteReply.getSuccess())
            this.view.onFileDeleted();
    }

    @Override
    public final void handle(ChunkListResponse chunkListReply) {
        this.view.onChunkList(chunkListReply.getSuccess(), chunkListReply.getChunks(), chunkListReply.getFileId());
    }

    /**
     * Returns null until connectToServer has run.
     */
    @Override
    public final SocketChannel getChannel() {
        return this.socket;
    }
}
