/*
 * Typed handlers for decoded protocol messages: each message class from messages2 has its own
 * handle overload, so Java picks the method from the argument's static type at the call site, and
 * no runtime type switch is needed. getChannel exposes the SocketChannel the handler works with.
 */
package es.cyrirex.it.pervasive.aptel2014.network;

import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkDataResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkInfoMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileCreateResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileDeleteResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.StorageStatusResponse;

import java.nio.channels.SocketChannel;

public interface MessageHandler {
	
	
	void handle(LoginResponse msg);
	
	void handle( ExitResponse msg);
	
	void handle(FileListResponse msg);

	void handle (StorageStatusResponse msg);
	
	void handle (FileCreateResponse msg);
	
	/**
	 * ChunkInfoMessage is the one argument type here not named as a Response.
	 */
	void handle (ChunkInfoMessage msg);
	
	void handle(ChunkDataResponse msg);

	void handle(FileDeleteResponse msg);

	public void handle(ChunkListResponse msg);
	
	
	public SocketChannel getChannel();
}
