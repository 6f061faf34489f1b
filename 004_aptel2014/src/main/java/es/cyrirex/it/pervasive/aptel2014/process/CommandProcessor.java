/*
 * Routes each parsed FileServerMessage by its cmd byte. Requests go to an IServer handler together
 * with the IServerConnection they came from. Responses are downcast to their concrete response
 * class and handed to an IClient. Both paths first log the peer's remote address at info level; if
 * that lookup throws IOException, the trace is printed and dispatch still goes on.
 */
package es.cyrirex.it.pervasive.aptel2014.process;

import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.interfaces.IClient;
import es.cyrirex.it.pervasive.aptel2014.interfaces.IServer;
import es.cyrirex.it.pervasive.aptel2014.interfaces.IServerConnection;
import es.cyrirex.it.pervasive.aptel2014.responses.AllocateFileResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.DeleteFileResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetFileChunksResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetFileIdsResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetStorageDataResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.ReadFileChunkResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.WriteFileChunkResponse;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Dispatches incoming messages to the matching
 * server or client handler depending on the command code
 */
public class CommandProcessor {
	
	static final Logger logger=Logger.getLogger(CommandProcessor.class.getName());
		
		/**
		 * Each request code maps to exactly one IServer method, and origin is passed through
		 * unchanged. A response code arriving here matches no case and does nothing.
		 */
		public static void processServerIncommingMessage(FileServerMessage msg, IServer server, IServerConnection origin) {
			
			try {
				logger.info("RCVD(srv from "+origin.getSocketChannel().getRemoteAddress()+") :: "+msg.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// There is no default branch, so an unknown cmd returns with no handler call and no
			// log beyond the RCVD line above.
			switch(msg.cmd) {
			case FileServerMessage.LOGIN:
				server.doLogin(msg,origin);
				break;
			case FileServerMessage.EXIT:
				server.doExit(msg,origin);
				break;
			case FileServerMessage.GET_STORAGE_DATA:
				server.doGetStorageData(msg,origin);
				break;
			case FileServerMessage.GET_FILES_IDS:
				server.doGetFileIds(msg,origin);
				break;
			case FileServerMessage.GET_FILE_CHUNKS:
				server.doGetFileChunks(msg,origin);
				break;
			case FileServerMessage.ALLOCATE_FILE:
				server.doAllocateFile(msg,origin);
				break;
			case FileServerMessage.WRITE_FILE_CHUNK:
				server.doWriteFileChunk(msg,origin);
				break;
			case FileServerMessage.READ_FILE_CHUNK:
				server.doReadFileChunk(msg,origin);
				break;
			case FileServerMessage.DELETE_FILE:
				server.doDeleteFile(msg,origin);
				break;
			}
		
		}
		
		/**
		 * Each cast assumes the message object is the response subclass that matches its cmd. A
		 * mismatch throws ClassCastException before the client method runs. Request codes match no
		 * case and are ignored.
		 */
		public static void processClientIncommingResponse(FileServerMessage msg, IClient client) {
			
			try {
				logger.info("RCVD(cli from "+client.getSocketChannel().getRemoteAddress()+") :: "+msg.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			switch(msg.cmd) {
			case FileServerMessage.LOGIN_RESPONSE:
				client.processLoginResponse((LoginResponse)msg);
				break;
			case FileServerMessage.EXIT_RESPONSE:
				client.processExitResponse((ExitResponse)msg);
				break;
			case FileServerMessage.GET_STORAGE_DATA_RESPONSE:
				client.processGetStorageDataResponse((GetStorageDataResponse)msg);
				break;
			case FileServerMessage.GET_FILES_IDS_RESPONSE:
				client.processGetFileIdsResponse((GetFileIdsResponse)msg);
				break;
			case FileServerMessage.GET_FILE_CHUNKS_RESPONSE:
				client.processGetFileChunksResponse((GetFileChunksResponse)msg);
				break;
			case FileServerMessage.ALLOCATE_FILE_RESPONSE:
				client.processAllocateFileResponse((AllocateFileResponse)msg);
				break;
			case FileServerMessage.WRITE_FILE_CHUNK_RESPONSE:
				client.processWriteFileChunkResponse((WriteFileChunkResponse)msg);
				break;
			case FileServerMessage.READ_FILE_CHUNK_RESPONSE:
				client.processReadFileChunkResponse((ReadFileChunkResponse)msg);
				break;
			case FileServerMessage.DELETE_FILE_RESPONSE:
				client.processDeleteFileResponse((DeleteFileResponse)msg);
				break;
			}

		}
	


	
}
