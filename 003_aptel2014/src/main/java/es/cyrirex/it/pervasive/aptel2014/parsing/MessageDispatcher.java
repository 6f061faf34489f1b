package es.cyrirex.it.pervasive.aptel2014.parsing;

import es.cyrirex.it.pervasive.aptel2014.network.ChannelWrapper;
import es.cyrirex.it.pervasive.aptel2014.network.EventListener;
import es.cyrirex.it.pervasive.aptel2014.network.MessageHandler;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkDataResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkInfoMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileCreateResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileDeleteResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.StorageStatusResponse;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.io.IOException;
import java.util.logging.Logger;

public class MessageDispatcher {
	
	private static Logger logger = Logger.getLogger(MessageDispatcher.class.getName());

	
	/**
	 * Dispatches a message received by the server to the listener method for its type
	 * @param msg the received message
	 * @param f the listener handling the message
	 * @param cpl the channel the message came from
	 */
	public static void dispatchServerMessage(Message msg, EventListener f, ChannelWrapper cpl) {
		
		try {
			logger.info("RCVD(srv from " +cpl.getChannel().getRemoteAddress() + ") :: " +msg.toString()); 
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		switch (msg.type) {
		
		case 0: break;
		
		/** Messages received by server */
		case 1:		f.onLogin(msg, cpl);break;
		case 2:		f.onExit(msg, cpl);break;
		case 3: 	f.onStorageStatus(msg, cpl);break;
		case 4:  	f.onFileList(msg, cpl);break;
		case 5: 	f.onChunkList(msg, cpl);break;
		case 6: 	f.onFileCreate(msg, cpl);break;
		case 7:		f.onChunkInfo(msg, cpl);break;
		case 8:		f.onChunkData(msg, cpl);break;
		case 9: 	f.onFileDelete(msg, cpl);break;
		}
	}
	
	public static void dispatchClientMessage(Message msg, MessageHandler cs) {
		 
		try {
			logger.info("RCVD(cli from " +cs.getChannel().getRemoteAddress() + ") :: " +msg.toString());
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
		switch (msg.type) {
		
		case 16: break;
		
		/** Messages received by client */
		case 17:	cs.handle((LoginResponse)msg);break;		
		case 18:	cs.handle((ExitResponse)msg);break;	
		case 19:	cs.handle((StorageStatusResponse)msg);break;	
		case 20:	cs.handle((FileListResponse)msg);break;		
		case 21:	cs.handle((ChunkListResponse)msg);break;	
		case 22:	cs.handle((FileCreateResponse)msg);break;	
		case 23:	cs.handle((ChunkInfoMessage)msg);break;		
		case 24:	cs.handle((ChunkDataResponse)msg);break;	
		case 25:	cs.handle((FileDeleteResponse)msg);break;	
		}	
	}
}
