/*
 * Serves all client reads on one thread through a shared selector that FileServer registers
 * channels on. Each loop blocks in select while holding selectorLock, then handles the selected
 * keys under keyLock; registering threads use the same two locks to slip in between. For a
 * readable key it drains the socket into the connection's readBuffer and passes each parsed
 * message to MessageDispatcher. That dispatch runs FileServer's handlers, including their file
 * I/O, on this thread. End of stream or a closed channel cancels the key, closes the channel and
 * removes the connection from the server.
 */
package es.cyrirex.it.pervasive.aptel2014.server;

import es.cyrirex.it.pervasive.aptel2014.parsing.MessageDispatcher;
import es.cyrirex.it.pervasive.aptel2014.parsing.MessageParser;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The thread that waits for client read events, parses the received
 * messages and dispatches them to the server.
 *
 */
public class ReadThread extends Thread {
    private FileServer server = null;
    
    // shared selector instance used by all the client connections
    Selector selector = null;
    
    // Lock held while selecting and while registering channels
    Object selectorLock = new Object();
    
    // Lock to synchronize the key operations
    Object keyLock = new Object();
    
    /* logger */
    final Logger logger = Logger.getLogger(ReadThread.class.getName());
    
    /**
     * The selector must be assigned before start(), because run uses it at once; the thread starts
     * itself, so callers must not call start again.
     */
    public ReadThread(FileServer server) throws IOException {
        this.server = server;
        selector = Selector.open();
        System.out.print("ServerThread init - read thread");
        start();
    }
    
    @Override
    public void run() {
        logger.info("ServerThread running...");
        
        while(true) {
            try {
                // hold the selector lock while blocking in select
                synchronized (selectorLock) {
                    selector.select(); 
                }
            } catch (IOException e1) {
                // Any IOException from select ends the loop for good, and no client is read after
                // that.
                break;
            }
            
            // we've got connections that have data available
            synchronized(keyLock) {
                Set<SelectionKey> keySet = selector.selectedKeys();
                Iterator<SelectionKey> keyIter = keySet.iterator();
                
                while(keyIter.hasNext()) {
                    SelectionKey key = keyIter.next();
                    
                    // The selector never clears its selected-key set itself; without this removal
                    // the same key would be handled again after the next select.
                    keyIter.remove();
                    selector.selectedKeys().remove(key);
                    
                    SocketChannel chan = (SocketChannel)key.channel();
                    ClientConnection conn = (ClientConnection)key.attachment();
                    
                    try {
                        if(key.isValid()){
                            // The loop keeps reading until read returns 0, meaning the
                            // non-blocking socket has nothing more right now. After every read
                            // that returns data it parses whatever messages readBuffer now holds.
                            synchronized(conn.readBuffer) {
                                int read = 0;
                                while(true) {
                                    // read the available data into the connection's buffer
                                    read = chan.read(conn.readBuffer);
                                    
                                    // if no data is left to read, we're done:
                                    if(read == 0)
                                        break;
                                    
                                    // if end of stream has been reached, also done:
                                    if(read == -1) {
                                        // End of stream is turned into ClosedChannelException so
                                        // that it takes the same cleanup path as a channel closed
                                        // elsewhere.
                                        throw new ClosedChannelException();
                                    }
                                    
                                    logger.info("Reading " + read + " from socket");
                                    try {
                                        // parse and dispatch the received messages
                                        
                                        for (Message m : MessageParser.parseMessages(conn.readBuffer)){
                                            MessageDispatcher.dispatchServerMessage(m, server, conn);
                                        }
                                    } catch (BufferUnderflowException e) {
                                        e.printStackTrace();
                                        // On underflow, reading for this key stops until the
                                        // selector reports it readable again.
                                        break;
                                    }
                                }
                            }
                            
                        } else {
                            // A cancelled key on a still-connected channel is simply skipped; a
                            // disconnected one goes to the close path.
                            if(!chan.isConnected()) {
                                // if it's disconnected, throw the exception:
                                throw new ClosedChannelException();
                            }
                            // still connected: skip this key
                        }
                    } catch (NotYetConnectedException e) {
                    } catch (ClosedByInterruptException e) {
                    } catch (AsynchronousCloseException e) {
                    } catch (ClosedChannelException e) {
                        // The key is cancelled first so the next select drops it. closeChannel
                        // then removes the connection from the server's list, and removeConnection
                        // cancels its keys in both selectors.
                        key.cancel();
                        
                        try {
                            chan.close();
                            server.closeChannel(chan, conn);
                        } catch (IOException e1) {

                        }
                        server.removeConnection(conn);
                    } catch (IOException e) {
                        key.cancel();
                        try {
                            chan.close();
                            server.closeChannel(chan, conn);
                        } catch (IOException e1) {

                        }
                    }
                }
                
            }
        }
    }
}
