/*
 * Per-connection state on the server: the socket channel, input and output ByteBuffers, a close
 * flag, and a queue of outgoing messages whose head can be peeked or polled.
 */
package es.cyrirex.it.pervasive.aptel2014.interfaces;

import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface IServerConnection {

	public void setShouldClose(boolean shouldClose);

	public SocketChannel getSocketChannel();

	public void setSocketChannel(SocketChannel socketChannel);

	public ByteBuffer getOut();

	public ByteBuffer getIn();
	
	public void addMessageToOutgoingQueue(FileServerMessage msg);
	
	public int  pendingMessages();
	
	public FileServerMessage peekPendingHead();

	public FileServerMessage pollPendingHead();

	public boolean getShouldClose();
}
