package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.common.errors.MessageEncodingException;
import es.cyrirex.it.pervasive.aptel2014.common.errors.MessageFormatException;
import es.cyrirex.it.pervasive.aptel2014.common.errors.UncorrelatedResponseException;
import es.cyrirex.it.pervasive.aptel2014.message.Message;
import es.cyrirex.it.pervasive.aptel2014.request.ChunkLogRequest;
import es.cyrirex.it.pervasive.aptel2014.request.CloseRequest;
import es.cyrirex.it.pervasive.aptel2014.request.FileRequest;
import es.cyrirex.it.pervasive.aptel2014.request.IdRequest;
import es.cyrirex.it.pervasive.aptel2014.request.LoginRequest;
import es.cyrirex.it.pervasive.aptel2014.request.OffsetRequest;
import es.cyrirex.it.pervasive.aptel2014.request.RangeRequest;
import es.cyrirex.it.pervasive.aptel2014.request.SegmentRequest;
import es.cyrirex.it.pervasive.aptel2014.request.StatusRequest;
import es.cyrirex.it.pervasive.aptel2014.callback.ClientView;
import es.cyrirex.it.pervasive.aptel2014.callback.ResponseListener;
import es.cyrirex.it.pervasive.aptel2014.codec.MessageCodec;
import es.cyrirex.it.pervasive.aptel2014.codec.MessageDispatcher;
import es.cyrirex.it.pervasive.aptel2014.reply.CountReply;
import es.cyrirex.it.pervasive.aptel2014.reply.DetailReply;
import es.cyrirex.it.pervasive.aptel2014.reply.FileListReply;
import es.cyrirex.it.pervasive.aptel2014.reply.InfoReply;
import es.cyrirex.it.pervasive.aptel2014.reply.ListingReply;
import es.cyrirex.it.pervasive.aptel2014.reply.ProgressReply;
import es.cyrirex.it.pervasive.aptel2014.reply.ResetReply;
import es.cyrirex.it.pervasive.aptel2014.reply.StateReply;
import es.cyrirex.it.pervasive.aptel2014.reply.ToggleReply;
import es.cyrirex.it.pervasive.aptel2014.transfer.Chunk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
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
public class ServerConnection implements ResponseListener, Runnable {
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


    public final void sendLoginRequest(final String user, final String password, int requestId) {
        enqueue(new LoginRequest(user, password, requestId));
    }


    public final void sendFileRequest(final String s, final int i, final int reqId) {
        enqueue(new FileRequest(reqId, s, i));
    }


    public final void sendChunkData(final Chunk chunk, final File rootFile, final int reqId, final int seqBias) {
        try {
            final SegmentRequest request = new SegmentRequest(reqId, chunk, seqBias);
            final RandomAccessFile physicalFile = new RandomAccessFile(rootFile, "rw");
            final FileChannel diskAccesfromFile = physicalFile.getChannel();
            diskAccesfromFile.position(chunk.getStart());
            final ByteBuffer readbuffer = ByteBuffer.allocate((int) chunk.getLength());
            diskAccesfromFile.read(readbuffer);
            readbuffer.flip();
            request.setPayload(readbuffer);
            enqueue(request);
        } catch (IOException e) {
            e.printStackTrace();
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
                                Message[] received = MessageCodec.decode(this.readBuffer);
                                for(Message m : received) {
                                    try {
                                        UncorrelatedResponseException ex;
                                        ServerConnection sc =  this;
                                        synchronized(sc.sentMessages) {
                                            boolean match = false;
                                            for(Object transmitted : sc.sentMessages) {
                                                if(((Message)transmitted).id == m.id) {
                                                    match = true;
                                                    sc.sentMessages.remove(transmitted);
                                                    break;
                                                }
                                            }
                                            if(!match) {
                                                ex = new UncorrelatedResponseException("The response received has no correlation with any previous message");
                                                throw ex;
                                            }
                                        }
                                        MessageDispatcher.dispatch(m, this);
                                    } catch (UncorrelatedResponseException ex) {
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
                                this.view.onDisconnected();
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
                                            ((Message) request).encode(this.writeBuffer);
                                        } catch (MessageFormatException e) {
                                            e.printStackTrace();
                                        } catch (MessageEncodingException e) {
                                            e.printStackTrace();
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
                                }
                                selectedKey.interestOps(selectedKey.interestOps() & ~SelectionKey.OP_WRITE);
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
                        }
                    } else {
                        System.out.println("Other event?");
                    }
                }
            } catch(IOException ignore) {
                break;
            }
        } while(true);
    }


    public final void sendIdRequest(int idRequest) {
        enqueue(new IdRequest(idRequest));
    }


    public final void sendOffsetRequest(int offsetRequestId, int offset) {
        enqueue(new OffsetRequest(offsetRequestId, offset));
    }


    public final void sendRangeRequest(int partition, int rangeRequestId) {
        enqueue(new RangeRequest(partition, rangeRequestId));
    }


    public final void sendStatusRequest(int statusRequestId) {
        enqueue(new StatusRequest(statusRequestId));
    }


    public final void sendCloseRequest(int closeRequestId) {
        enqueue(new CloseRequest(closeRequestId));
    }


    public final void sendChunkLogRequest(final ChunkLog chunk, final int requestId, final int seqBias) {
        enqueue(new ChunkLogRequest(requestId, chunk, seqBias));
    }

    // replies forwarded to the view
    @Override
    public final void onReply(ToggleReply toggleReply) {
        this.view.show(toggleReply.enabled);
    }

    @Override
    public final void onReply(FileListReply fileListReply) {
        this.view.show(fileListReply.getFiles());
    }

    @Override
    public final void onReply(ResetReply resetReply) {
        this.view.onReset();
    }

    @Override
    public final void onReply(ProgressReply progressReply) {
        this.view.show(progressReply.getStart(), progressReply.getEnd(), progressReply.getSize());
    }

    @Override
    public final void onReply(StateReply stateReply) {
        this.view.show(stateReply.isSuccess(), stateReply.getCode());
    }

    @Override
    public final void onReply(InfoReply infoReply) {
        this.view.show(infoReply.getName(), infoReply.getSize(), infoReply.id);
    }

    @Override
    public final void onReply(DetailReply detailReply) {
        this.view.show(detailReply.getName(), detailReply.getPath(), detailReply.getSize(), detailReply.getToken(), detailReply.id);
    }

    @Override
    public final void onReply(CountReply countReply) {
        countReply.getCount();
        this.view.onCount();
    }

    @Override
    public final void onReply(ListingReply listingReply) {
        this.view.show(listingReply.isComplete(), listingReply.getEntries(), listingReply.getCount());
    }

    @Override
    public final SocketChannel getChannel() {
        return this.socket;
    }
}
