package es.cyrirex.it.pervasive.aptel2014.server;

import es.cyrirex.it.pervasive.aptel2014.network.ChannelWrapper;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A connection between a client and the server.
 * These belong to server.
 *
 */
public final class ClientConnection implements ChannelWrapper {
    private SocketChannel channel;
    public ByteBuffer readBuffer;
    public ByteBuffer writeBuffer;
    public String remoteAddress;
    boolean closing = false;
    private ServerWriteThread writeThread;
    private Queue<Message> pendingMessages;


    /**
     * Creates a client connection for the given socket channel. The buffers are always allocated with a fixed size.
     * @param chn Socket Channel associated with the client connection
     * @param rt Read thread serving the connection (not used)
     * @param st Write thread that sends the queued messages
     * @param readBuf Requested size of the read buffer (not used)
     * @param writeBuf Requested size of the write buffer (not used)
     * @param disable Not used
     * @throws IOException if the remote address cannot be obtained
     */
    public ClientConnection(final SocketChannel chn, ReadThread rt, ServerWriteThread st, 
            final int readBuf, final int writeBuf, final boolean disable) throws IOException {
        this.pendingMessages = new LinkedBlockingQueue<Message>();
        this.channel = chn;
        this.writeThread = st;
        // Both buffers are always 256 * 1024 + 1024 = 263168 bytes, whatever readBuf and writeBuf
        // ask for. Each connection therefore holds about 514 KiB.
        this.readBuffer = ByteBuffer.allocate(256 * 1024 + 1024);
        this.writeBuffer = ByteBuffer.allocate(256 * 1024 + 1024);
        remoteAddress = channel.getRemoteAddress().toString();
    }
    
    
    public int countPending() {
        synchronized (pendingMessages) {
            return pendingMessages.size();
        }
    }
    
    public Message peekMessage() {
        synchronized (pendingMessages) {
            return pendingMessages.peek();
        }
    }
    
    public Message pollMessage() {
        synchronized (pendingMessages) {
            return pendingMessages.poll();
        }
    }
    
    @Override
    public void enqueueMessage(Message response) {
        synchronized (pendingMessages) {
            // The message is queued before the channel is registered. That way it is already there
            // when the write selector reports the key.
            pendingMessages.add(response);
        }
        try {
            // register the channel for reading and writing with the write thread's selector
            synchronized (writeThread.keyLock) {
                // Wake the selector first. register() blocks while another thread is inside
                // select() on the same selector.
                writeThread.selector.wakeup();
                synchronized (writeThread.selectLock) {
                    // Registering an already registered channel only resets its interest set and
                    // attachment on the existing key, so calling this on every enqueue is
                    // harmless.
                    channel.register(writeThread.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
                }
            }
        } catch (ClosedChannelException e) {
            // The message added above stays in the queue.
            e.printStackTrace();
        }
    }

    @Override
    public SocketChannel getChannel() {
        return channel;
    }
    
    @Override
    public ByteBuffer getWriteBuffer() {
        return writeBuffer;
    }

	@Override
	public void markClosing(boolean b) {
		// The argument has no effect; this always sets closing to true, and nothing in this class
		// clears it.
		closing = true;
	}
}
