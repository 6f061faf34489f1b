/*
 * Runs a dedicated thread that owns a Selector. Whenever a registered socket channel becomes
 * writable, the thread drains the pending message queue of that channel's ClientConnection into
 * the socket. Each message is encoded into the connection's writeBuffer, written out completely,
 * and only then removed from the queue. Once the queue is empty, write interest is dropped. If the
 * connection is marked closing, the channel is cancelled, closed and removed from the FileServer.
 */
package es.cyrirex.it.pervasive.aptel2014.server;

import es.cyrirex.it.pervasive.aptel2014.exceptions.AsciiEncodingException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.NotConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class ServerWriteThread extends Thread {
	private FileServer fileServer=null;
	Selector selector = null;
	
	/**
	 * Within this class, selectLock is held only around select() and keyLock only around
	 * processing of the selected keys.
	 */
	Object selectLock = new Object();
	Object keyLock = new Object();
	
	Logger logger = Logger.getLogger(ServerWriteThread.class.getName()); 
	
	
	public ServerWriteThread(FileServer server) throws IOException {
		this.fileServer = server;
		selector = Selector.open();
	    logger.info("ServerThread init - write thread");
	    // The thread starts from the constructor, after the selector is open, so run() never sees
	    // a null selector.
	    this.start();
	  }
	
	public void run() {
		SocketChannel channel;
		ClientConnection attachment;
		
		logger.info("ServerWriteThread running...");
		while (true) {
			try {
				synchronized(selectLock) {
					selector.select();
				}
			} catch (IOException e) {
				// An IOException from select() ends the loop, and the thread stops for good.
				break;
			}
			
			synchronized(keyLock) {
				// get the keys for which the selector has been notified
				Set<SelectionKey> readyKeys = selector.selectedKeys();
				// process each key in turn
				Iterator<SelectionKey> i=readyKeys.iterator();
				while (i.hasNext()) {
					SelectionKey sk = i.next();
					
					// Removing the key means it is reported again only when the channel becomes
					// ready again.
					i.remove();
					selector.selectedKeys().remove(sk);
					
					if (!sk.isValid())
						continue;
					
					channel = (SocketChannel) sk.channel();
					attachment = (ClientConnection) sk.attachment();
					try {
						if (!sk.isWritable())
							continue;
						synchronized(attachment.writeBuffer) {
							while (attachment.countPending() > 0) {
								
								attachment.writeBuffer.clear();
								
								Message m = attachment.peekMessage();
								
								try {
									m.write(attachment.writeBuffer);
								} catch (AsciiEncodingException ec) {
									logger.severe("Problem sending message "+ec.getMessage());
									// After an encoding failure the buffer is empty, so the flip
									// below yields nothing to send, yet the message is still
									// polled and so dropped.
									attachment.writeBuffer.clear();
								} catch (NotConfiguredException e) {
									logger.severe("Problem sending message "+e.getMessage());
									attachment.writeBuffer.clear();
								}
								attachment.writeBuffer.flip();
								
								// A non-blocking write may send only part of the buffer, so this
								// loop repeats until every byte is out.
								while(attachment.writeBuffer.hasRemaining()) {
									channel.write(attachment.writeBuffer);								
								}

								attachment.writeBuffer.clear();
								// The message is polled only after a full write, so it stays at
								// the head of the queue if the write throws.
								attachment.pollMessage();
							}

							//Now we are not interested in writing
							sk.interestOps(sk.interestOps() & ~SelectionKey.OP_WRITE);
							// The closing flag is checked after the queue is drained, so queued
							// messages go out first. The throw reuses the close handling below.
							if (attachment.closing) {
								throw new ClosedChannelException();
							}
						}
					} catch (CancelledKeyException e) {
						logger.warning("Channel closed while writing "+e.getMessage());
					} catch (NotYetConnectedException e) {
						logger.severe("Channel not connected "+e.getMessage());
					} catch (ClosedByInterruptException e) {
						logger.severe("ClosedByInterruptException "+e.getMessage());
					} catch (AsynchronousCloseException e) {
						logger.severe("AsynchronousCloseException "+e.getMessage());
					} catch (ClosedChannelException e) {
						logger.warning("Closing channel ");
						sk.cancel();
						try {
							channel.close();
						} catch (IOException e1) {
							logger.warning("Unable to close channel ");
						}
						this.fileServer.removeConnection(attachment);
					} catch (IOException e) {
						logger.severe("IO Exception "+e.getMessage());
						// Other I/O failures hand cleanup to FileServer.closeChannel instead of
						// closing here.
						this.fileServer.closeChannel(channel, attachment);
					}
				}
			}
		}
	}



}
