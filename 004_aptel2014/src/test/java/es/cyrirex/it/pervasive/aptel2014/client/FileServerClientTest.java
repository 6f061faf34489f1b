/*
 * Runs the shared ClientWindowTest jobs against a FileServerClient window. newWindow supplies a
 * fresh window, and fields tells the base test which of the window's own field names stands behind
 * each logical name it uses.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import java.util.Map;

/**
 * This client's window through the jobs of ClientWindowTest.
 */
public class FileServerClientTest extends ClientWindowTest {

	@Override
	protected Object newWindow() throws Exception {
		return new FileServerClient();
	}

	@Override
	protected Map<String, String> fields() {
		// Keys must be the names ClientWindowTest asks for, and values must match
		// FileServerClient's field names exactly as spelled, such as btnDeleteSeleted.
		// Map.ofEntries builds an immutable map and throws IllegalArgumentException on a repeated
		// key.
		return Map.ofEntries(Map.entry("port", "tbPort"), Map.entry("connect", "btnConnect"), Map.entry("login", "btnLogin"),
				Map.entry("exit", "btnExit"), Map.entry("storageInfo", "btnGetStorageInfo"), Map.entry("total", "lblTotalSpace"),
				Map.entry("used", "lblUsedSpace"), Map.entry("free", "lblFreeSpace"), Map.entry("load", "btnLoadFile"),
				Map.entry("loadedPath", "lblLoadFile"), Map.entry("fileSize", "lblFileSize"),
				Map.entry("pathAtServer", "tbPathAtServer"), Map.entry("chunkSize", "comboBoxChunkSize"),
				Map.entry("chunksToSend", "chunkListToSendModel"), Map.entry("chunksToSendList", "chunkListToSend"),
				Map.entry("allocate", "btnAllocateFile"), Map.entry("fileId", "currentFileId"), Map.entry("write", "btnSendChunks"),
				Map.entry("processed", "chunkListProcessedModel"), Map.entry("fileList", "btnGetFileList"),
				Map.entry("storedChunks", "availableChunksToReadModel"), Map.entry("storedChunksList", "availableFileChunks"),
				Map.entry("chunksTitle", "lblChunksForFile"), Map.entry("readChunks", "btnReadSelectedChunks"),
				Map.entry("delete", "btnDeleteSeleted"), Map.entry("localStart", "tbLocalStart"), Map.entry("localEnd", "tbLocalEnd"),
				Map.entry("readLocal", "btnReadLocal"), Map.entry("sendToServer", "btnSendToServer"),
				Map.entry("readFromServer", "btnReadChunkFrom"), Map.entry("writtenHash", "lblWrittenHash"),
				Map.entry("readHash", "lblReadHash"));
	}
}
