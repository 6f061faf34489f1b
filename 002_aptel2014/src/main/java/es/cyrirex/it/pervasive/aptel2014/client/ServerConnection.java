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
    public Selector         selector = null;
    public SocketChannel    socket   = null;

    @SuppressWarnings("UnusedDeclaration")
    ClientView view = null;
    @SuppressWarnings("UnusedDeclaration")
    Thread     worker  = null;

    private ByteBuffer writeBuffer = ByteBuffer.allocate(263168);
    private ByteBuffer readBuffer = ByteBuffer.allocate(263168);

    private List  sentMessages   = new ArrayList(); // add sent, remove on correlation
    private Queue outgoing   = new LinkedBlockingQueue();
    final Logger logger = Logger.getLogger(ServerConnection.class.getName());


    public static int newRequestId() {
        final Random r = new Random();
        final int i = r.nextInt(9000000) + 1000000;
        return i;
    }


    public ServerConnection(final FileServerClient fileServerClient) {
        this.view = fileServerClient;
    }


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


    public final void sendFileRequest(final String s, final int i, final int reqId) {
        enqueue(new AllocateFileMessage(reqId, s, i));
    }


    public final void sendChunkData(final Segment chunk, final File rootFile, final int reqId, final int seqBias) {
        try (final RandomAccessFile physicalFile = new RandomAccessFile(rootFile, "r")) {
            final WriteFileChunkMessage request = new WriteFileChunkMessage(reqId, chunk, seqBias);
            final FileChannel diskAccesfromFile = physicalFile.getChannel();
            diskAccesfromFile.position(chunk.getStart());
            final ByteBuffer readbuffer = ByteBuffer.allocate((int) chunk.getLength());
            diskAccesfromFile.read(readbuffer);
            readbuffer.flip();
            request.setChunk(readbuffer);
            enqueue(request);
        } catch (IOException e) {
            e.printStackTrace();
            // the view marks the chunk failed once its caller has listed it as sent
            EventQueue.invokeLater(() -> this.view.onChunkWritten(false, chunk, seqBias));
        }
    }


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
        do {
            try {
                this.selector.select(500L);
                Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();
                while(it.hasNext()) {
                    SelectionKey selectedKey = (SelectionKey)it.next();
                    it.remove();
                    this.selector.selectedKeys().remove(selectedKey);
                    if(selectedKey.isValid() && selectedKey.isReadable()) {
                        // Read!
                        try {
                            synchronized(this.readBuffer) {
                                int nBytesRead = this.socket.read(this.readBuffer);
                                Message[] received = MessageParser.parseMessages(this.readBuffer);
                                for(Message m : received) {
                                    try {
                                        UncorrelatedResponseIdException ex;
                                        ServerConnection sc =  this;
                                        synchronized(sc.sentMessages) {
                                            boolean match = false;
                                            for(Object transmitted : sc.sentMessages) {
                                                if(((Message)transmitted).msgId == m.msgId) {
                                                    match = true;
                                                    sc.sentMessages.remove(transmitted);
                                                    break;
                                                }
                                            }
                                            if(!match) {
                                                ex = new UncorrelatedResponseIdException("The response received has no correlation with any previous message");
                                                throw ex;
                                            }
                                        }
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
                            synchronized(this.writeBuffer) {
                                synchronized(this.outgoing) {
                                    while(!this.outgoing.isEmpty()) {
                                        final Object request = this.outgoing.poll();
                                        try {
                                            this.writeBuffer.clear();
                                            ((Message) request).write(this.writeBuffer);
                                        } catch (NotConfiguredException e) {
                                            e.printStackTrace();
                                            continue;
                                        } catch (AsciiEncodingException e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        this.writeBuffer.flip();

                                        logger.info("SEND(cli to " + this.socket.getRemoteAddress() + ") :: " + ((Message) request).toString());
                                        int written = 0;
                                        while(this.writeBuffer.hasRemaining()) {
                                            int nBytesWritten = this.socket.write(this.writeBuffer);
                                            written += nBytesWritten;
                                        }
                                        this.sentMessages.add(request);
                                        logger.info("Written " + written + " bytes to socket");
                                    }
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
                        System.out.println("Other event?");
                    }
                }
            } catch(IOException ignore) {
                this.view.onDisconnected();
                break;
            }
        } while(this.socket.isOpen());
        try {
            this.selector.close();
        } catch (IOException ignored) {
        }
    }


    public final void sendIdRequest(int idRequest) {
        enqueue(new GetFilesIdsMessage(idRequest));
    }


    public final void sendOffsetRequest(int offsetRequestId, int offset) {
        enqueue(new GetFileChunksMessage(offsetRequestId, offset));
    }


    public final void sendRangeRequest(int partition, int rangeRequestId) {
        enqueue(new DeleteFileMessage(partition, rangeRequestId));
    }


    public final void sendStatusRequest(int statusRequestId) {
        enqueue(new GetStorageDataMessage(statusRequestId));
    }


    public final void sendCloseRequest(int closeRequestId) {
        enqueue(new ExitMessage(closeRequestId));
    }


    public final void sendChunkLogRequest(final ChunkLog chunk, final int requestId, final int seqBias) {
        enqueue(new ReadFileChunkMessage(requestId, chunk, seqBias));
    }

    // replies forwarded to the view
    @Override
    public final void handle(LoginResponse toggleReply) {
        this.view.onLoginResult(toggleReply.loggedIn);
    }

    @Override
    public final void handle(FileListResponse fileListReply) {
        this.view.onFileList(fileListReply.getFiles());
    }

    @Override
    public final void handle(ExitResponse resetReply) {
        this.view.onSessionClosed();
    }

    @Override
    public final void handle(StorageStatusResponse progressReply) {
        this.view.onStorageInfo(progressReply.getTotal(), progressReply.getFree(), progressReply.getUsed());
    }

    @Override
    public final void handle(FileCreateResponse stateReply) {
        this.view.onSpaceAllocated(stateReply.getSuccess(), stateReply.getFileId());
    }

    @Override
    public final void handle(ChunkInfoMessage infoReply) {
        this.view.onChunkWritten(infoReply.getSuccess(), infoReply.getChunk(), infoReply.msgId);
    }

    @Override
    public final void handle(ChunkDataResponse detailReply) {
        this.view.onChunkRead(detailReply.getWithData(), detailReply.getFileId(), detailReply.getChunk(), detailReply.getData(), detailReply.msgId);
    }

    @Override
    public final void handle(FileDeleteResponse countReply) {
        if (countReply.getSuccess())
            this.view.onFileDeleted();
    }

    @Override
    public final void handle(ChunkListResponse listingReply) {
        this.view.onChunkList(listingReply.getSuccess(), listingReply.getChunks(), listingReply.getFileId());
    }

    @Override
    public final SocketChannel getChannel() {
        return this.socket;
    }
}
