/*
 * Runs the shared window tests of ClientWindowTest against FileServerClient, supplying only how to
 * build its window and which of its fields plays each role.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import java.util.Map;

/**
 * This client's window through the jobs of ClientWindowTest.
 */
public class FileServerClientTest extends ClientWindowTest {

	@Override
	protected Object newWindow() throws Exception {
		// Called on the event dispatch thread by the base class's setup.
		return new FileServerClient();
	}

	@Override
	protected Map<String, String> fields() {
		// Role to field name. Roles read with shown must name list model fields and roles given to
		// selectAll the list components, so chunksToSend maps to chunksToWriteList and
		// chunksToSendList to chunksToWrite, and likewise for the stored chunks; fileId names a
		// field read as an Integer.
		return Map.ofEntries(Map.entry("port", "tfPort"), Map.entry("connect", "connect"), Map.entry("login", "login"),
				Map.entry("exit", "btnExit"), Map.entry("storageInfo", "btnStorageInfo"), Map.entry("total", "totalSpace"),
				Map.entry("used", "usedSpace"), Map.entry("free", "freeSpace"), Map.entry("load", "btnLoadFile"),
				Map.entry("loadedPath", "localPath"), Map.entry("fileSize", "size"), Map.entry("pathAtServer", "tfPathAtServer"),
				Map.entry("chunkSize", "chunkSize"), Map.entry("chunksToSend", "chunksToWriteList"),
				Map.entry("chunksToSendList", "chunksToWrite"), Map.entry("allocate", "btnAllocateSpace"), Map.entry("fileId", "token"),
				Map.entry("write", "btnWriteSelectedChunks"), Map.entry("processed", "sentChunksList"),
				Map.entry("fileList", "btnFileList"), Map.entry("storedChunks", "storedChunksList"),
				Map.entry("storedChunksList", "storedChunks"), Map.entry("chunksTitle", "chunkTitle"),
				Map.entry("readChunks", "btnReadSelectedChunks"), Map.entry("delete", "btnDelete"), Map.entry("localStart", "tfLocalStart"),
				Map.entry("localEnd", "tfLocalEnd"), Map.entry("readLocal", "btnReadLocalFileChunk"),
				Map.entry("sendToServer", "btnSendToServer"), Map.entry("readFromServer", "btnReadChunkFrom"),
				Map.entry("writtenHash", "writtenDataHash"), Map.entry("readHash", "readDataHash"));
	}
}
