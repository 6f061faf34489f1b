/*
 * Routes each decoded message to application code by its type number: server-side messages 1 to 9
 * go to an EventListener method, and client-side replies 17 to 25 are cast to their response class
 * and passed to the matching MessageHandler overload. Both paths first log the message with the
 * peer's remote address. Types 0 and 16, and any number not listed, are dropped without action.
 */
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
	 * @param listener the listener handling the message
	 * @param channel the channel the message came from
	 */
	public static void dispatchServerMessage(Message msg, EventListener listener, ChannelWrapper channel) {
		
		try {
			// If the remote address cannot be read, only the stack trace is printed and dispatch
			// still goes ahead.
			logger.info("RCVD(srv from " +channel.getChannel().getRemoteAddress() + ") :: " +msg.toString()); 
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Server messages reach the listener with their static type Message; no cast happens here.
		switch (msg.type) {
		
		case 0: break;
		
		/** Messages received by server */
		case 1:		listener.onLogin(msg, channel);break;
		case 2:		listener.onExit(msg, channel);break;
		case 3: 	listener.onStorageStatus(msg, channel);break;
		case 4:  	listener.onFileList(msg, channel);break;
		case 5: 	listener.onChunkList(msg, channel);break;
		case 6: 	listener.onFileCreate(msg, channel);break;
		case 7:		listener.onChunkInfo(msg, channel);break;
		case 8:		listener.onChunkData(msg, channel);break;
		case 9: 	listener.onFileDelete(msg, channel);break;
		}
	}
	
	/**
	 * Each cast pairs a number with the type byte that response class passes to its constructor,
	 * for example 17 for LoginResponse; a message of another class carrying one of these numbers
	 * would fail with ClassCastException.
	 */
	public static void dispatchClientMessage(Message msg, MessageHandler handler) {
		 
		try {
			logger.info("RCVD(cli from " +handler.getChannel().getRemoteAddress() + ") :: " +msg.toString());
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
		switch (msg.type) {
		
		// Type 16 is ignored on the client side, as type 0 is on the server side.
		case 16: break;
		
		/** Messages received by client */
		case 17:	handler.handle((LoginResponse)msg);break;		
		case 18:	handler.handle((ExitResponse)msg);break;	
		case 19:	handler.handle((StorageStatusResponse)msg);break;	
		case 20:	handler.handle((FileListResponse)msg);break;		
		case 21:	handler.handle((ChunkListResponse)msg);break;	
		case 22:	handler.handle((FileCreateResponse)msg);break;	
		case 23:	handler.handle((ChunkInfoMessage)msg);break;		
		case 24:	handler.handle((ChunkDataResponse)msg);break;	
		case 25:	handler.handle((FileDeleteResponse)msg);break;	
		}	
	}
}
