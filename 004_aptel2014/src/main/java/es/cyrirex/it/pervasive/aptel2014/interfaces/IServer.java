/*
 * Request handlers for the server side. CommandProcessor.processServerIncommingMessage selects one
 * by the message's command code. It passes along the connection the message arrived on, so the
 * handler knows its source.
 */
package es.cyrirex.it.pervasive.aptel2014.interfaces;

import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.channels.SocketChannel;

public interface IServer {

	public void doLogin(FileServerMessage m, IServerConnection src);
	public void doClose(SocketChannel m, IServerConnection src);
	public void doDeleteFile(FileServerMessage m,IServerConnection src);
	public void doReadFileChunk(FileServerMessage m,IServerConnection src);
	public void doWriteFileChunk(FileServerMessage m,IServerConnection src);
	public void doAllocateFile(FileServerMessage m,IServerConnection src);
	public void doGetFileChunks(FileServerMessage m,IServerConnection src);
	public void doGetFileIds(FileServerMessage m,IServerConnection src);
	public void doGetStorageData(FileServerMessage m,IServerConnection src);
	public void doExit(FileServerMessage m,IServerConnection src);
	
}
