/*
 * Wraps one socket connection: exposes its SocketChannel and write buffer, queues outgoing
 * Messages, and sets a closing flag.
 */
package es.cyrirex.it.pervasive.aptel2014.network;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ChannelWrapper {

	void markClosing(boolean closing);

	SocketChannel getChannel();
	
	ByteBuffer getWriteBuffer();
	
	void enqueueMessage(Message msg);
}
