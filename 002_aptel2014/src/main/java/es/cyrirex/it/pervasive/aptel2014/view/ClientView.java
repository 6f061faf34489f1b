/*
 * Callbacks through which the server connection reports events and answers to the window: session
 * state, login result, storage figures, space allocation, the file list, and chunk writes, reads
 * and listings. Several answers carry a success flag.
 */
package es.cyrirex.it.pervasive.aptel2014.view;

import es.cyrirex.it.pervasive.aptel2014.storage.FileTransfer;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * What the server connection tells the window
 */
public interface ClientView {

	void onLoginRequired();

	void onSessionClosed();

	void onDisconnected();

	void onLoginResult(boolean success);

	void onStorageInfo(long totalBytes, long freeBytes, long usedBytes);

	void onSpaceAllocated(boolean success, int fileToken);

	void onFileList(ArrayList<FileTransfer> currentTransferFiles);

	void onChunkWritten(boolean success, Segment c, int requestID);

	/**
	 * Besides the segment, carries the bytes read and a request id.
	 */
	void onChunkRead(boolean success, int fileToken, Segment c, ByteBuffer chunkData, int requestId);

	void onChunkList(boolean success, List<Segment> chunks, int fileToken);

	void onFileDeleted();
}
