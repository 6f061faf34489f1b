/*
 * Callbacks, one per protocol message kind (login, exit, file list, create and delete, storage
 * status, chunk list, info and data); each receives the Message and the ChannelWrapper it
 * concerns.
 */
package es.cyrirex.it.pervasive.aptel2014.network;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

public interface EventListener {
	
	void onExit(Message msg, ChannelWrapper channel);

	void onChunkList(Message msg, ChannelWrapper channel);

	void onLogin(Message msg, ChannelWrapper channel);

	void onFileList(Message msg, ChannelWrapper channel);

	void onStorageStatus(Message msg, ChannelWrapper channel);

	void onFileCreate(Message msg, ChannelWrapper channel);

	void onChunkInfo(Message msg, ChannelWrapper channel);

	void onChunkData(Message msg, ChannelWrapper channel);

	void onFileDelete(Message msg, ChannelWrapper channel);

	
}
