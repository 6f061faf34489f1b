/*
 * Callback interface for the client side. CommandProcessor.processClientIncommingResponse picks a
 * method by the command code, casts each incoming message to the matching response type and calls
 * that method here. getSocketChannel supplies the channel whose remote address the dispatcher logs
 * before dispatching.
 */
package es.cyrirex.it.pervasive.aptel2014.interfaces;

import es.cyrirex.it.pervasive.aptel2014.responses.AllocateFileResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.DeleteFileResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetFileChunksResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetFileIdsResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetStorageDataResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.ReadFileChunkResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.WriteFileChunkResponse;

import java.nio.channels.SocketChannel;

public interface IClient {

	     void processLoginResponse(LoginResponse m);
	     void processExitResponse(ExitResponse m);
	     void processGetFileIdsResponse(GetFileIdsResponse m);
		 void processGetStorageDataResponse(GetStorageDataResponse m);
		 void processAllocateFileResponse(AllocateFileResponse m);
		 void processWriteFileChunkResponse(WriteFileChunkResponse m);
		 void processReadFileChunkResponse(ReadFileChunkResponse m);
		 void processDeleteFileResponse(DeleteFileResponse m);
		 void processGetFileChunksResponse(GetFileChunksResponse m);
		 
		 /**
		  * The dispatcher uses this only to log the remote address. If that lookup throws
		  * IOException, the trace is printed and dispatch continues.
		  */
		 public SocketChannel getSocketChannel();

}
