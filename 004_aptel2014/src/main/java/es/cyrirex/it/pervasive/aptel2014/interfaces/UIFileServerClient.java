/*
 * User-interface contract for the file-server client. The ui_do methods start actions such as
 * connect, login, allocation, listing, and chunk reads and writes. The ui_...ResponseReceived
 * methods deliver each response's outcome and its int code back to the UI. The two event methods
 * report the socket connecting and closing.
 */
package es.cyrirex.it.pervasive.aptel2014.interfaces;

import es.cyrirex.it.pervasive.aptel2014.file.AptelFile;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public interface UIFileServerClient {
	 void ui_fire_event_SocketConnected ();
	 void ui_fireEvent_SocketClosed ();
	 void ui_doWriteChunks();
	 
	 /*
	  * Functions available to client
	  */
	 public void ui_doAllocateFile();
	 public void ui_doLogin();
	 public void ui_doExit();
	 public void ui_doGetFileList();
	 public void ui_doConnect();
	 public void ui_doGetFileChunks(int fileid);
	 public void ui_doDeleteFile();
	 
	 public void ui_loginResponseReceived(boolean ok, int code);
	 public void ui_getFileIdsResponseReceived(ArrayList<AptelFile> files,int code);
	 public void ui_getStorageDataResponseReceived(long total, long used, long free, int code);
	 public void ui_allocateFileResponseReceived(boolean created,int fileid,int code);
	 public void ui_writeFileChunkResponseReceived(boolean success,Chunk c, int code);
	 public void ui_readFileChunkResponseReceived(boolean success,int fileId, Chunk chunkObject, ByteBuffer data,int code);
	 public void ui_deleteFileResponseReceived(boolean deleted,int code);
	 public void ui_getFileChunksResponseReceived(boolean success,List<Chunk> chunkList, int fileid,int code);
	 public void ui_ExitResponseReceived(int code);
	 
	 public void ui_doReadChunks();
	/**
	 * Writes one chunk taken from the given buffer into the given file id, whereas
	 * ui_doWriteChunks takes no arguments.
	 */
	public void ui_doWriteSingleChunk(Chunk c, ByteBuffer wb,int fileid);
}
