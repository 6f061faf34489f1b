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
		
		public static void processServerIncommingMessage(FileServerMessage msg, IServer server, IServerConnection origin) {
			
			try {
				logger.info("RCVD(srv from "+origin.getSocketChannel().getRemoteAddress()+") :: "+msg.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			switch(msg.cmd) {
			case 1:
				server.doLogin(msg,origin);
				break;
			case 2:
				server.doExit(msg,origin);
				break;
			case 3:
				server.doGetStorageData(msg,origin);
				break;
			case 4:
				server.doGetFileIds(msg,origin);
				break;
			case 5:
				server.doGetFileChunks(msg,origin);
				break;
			case 6:
				server.doAllocateFile(msg,origin);
				break;
			case 7:
				server.doWriteFileChunk(msg,origin);
				break;
			case 8:
				server.doReadFileChunk(msg,origin);
				break;
			case 9:
				server.doDeleteFile(msg,origin);
				break;
			}
		
		}
		
		public static void processClientIncommingResponse(FileServerMessage msg, IClient client) {
			
			try {
				logger.info("RCVD(cli from "+client.getSocketChannel().getRemoteAddress()+") :: "+msg.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			switch(msg.cmd) {
			case 17:
				client.processLoginResponse((LoginResponse)msg);
				break;
			case 18:
				client.processExitResponse((ExitResponse)msg);
				break;
			case 19:
				client.processGetStorageDataResponse((GetStorageDataResponse)msg);
				break;
			case 20:
				client.processGetFileIdsResponse((GetFileIdsResponse)msg);
				break;
			case 21:
				client.processGetFileChunksResponse((GetFileChunksResponse)msg);
				break;
			case 22:
				client.processAllocateFileResponse((AllocateFileResponse)msg);
				break;
			case 23:
				client.processWriteFileChunkResponse((WriteFileChunkResponse)msg);
				break;
			case 24:
				client.processReadFileChunkResponse((ReadFileChunkResponse)msg);
				break;
			case 25:
				client.processDeleteFileResponse((DeleteFileResponse)msg);
				break;
			}

		}
	


	
}
