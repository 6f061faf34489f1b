/*
 * Abstract base for every protocol message, framing each as a 2-byte magic short, a 4-byte length,
 * a 1-byte type code and a 4-byte message id, followed by a payload the subclass writes and reads.
 * write lays out the header and calls writePayload, while parse picks the subclass from a type
 * code the caller has already read and lets it fill itself through readPayload. Both paths record
 * length as 9 plus payloadLength, which toString reports; it stays 0 on a message that was neither
 * written nor parsed.
 */
package es.cyrirex.it.pervasive.aptel2014.protocol;

import es.cyrirex.it.pervasive.aptel2014.exceptions.AsciiEncodingException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.MalformedMessageException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.NotConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.UnsupportedMessageException;
import es.cyrirex.it.pervasive.aptel2014.messages.AllocateFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.DeleteFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.ExitMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetFileChunksMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetFilesIdsMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetStorageDataMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.LoginMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.ReadFileChunkMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.WriteFileChunkMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkDataResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkInfoMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileCreateResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileDeleteResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.StorageStatusResponse;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public abstract class Message {

	/**
	 * Internal variables
	 */
	private int length = 0;
	/**
	 * Type code as mapped in parse: 1 to 9 for client requests, 16 to 25 for server responses,
	 * each response 16 above its request.
	 */
	public byte type = 0;
	public int msgId = 0;
	private final static Logger logger = Logger.getLogger(Message.class.getName());

	/**
	 * Methods
	 */
	public Message(byte type, int msgId) {
		this.type = type;
		this.msgId = msgId;
	}

	abstract public void writePayload(ByteBuffer buf);

	protected abstract int payloadLength();

	/**
	 * buf must have room for totalLength() plus 2 bytes, or ByteBuffer throws
	 * BufferOverflowException partway through the frame.
	 */
	public final void write(ByteBuffer buf) throws AsciiEncodingException, NotConfiguredException {
		// Write protocol format (magic number 0x0111)
		buf.putShort((short) 273);

		// Sum a byte type and an int msgId
		buf.putInt(1 + 4 + this.payloadLength());

		// Write type and msgId
		buf.put(type);
		// The length field written above counts type, id and payload but not itself: a login of
		// "bob"/"pw" writes 12, while the stored length below is 16.
		buf.putInt(msgId);

		// Write the payload
		writePayload(buf);

		// Store the length (length field, type and msgId plus payload)
		this.length = 9 + payloadLength();
	}

	/**
	 * Subclasses read their fields in the same order writePayload puts them, starting right after
	 * the msgId.
	 */
	protected abstract void readPayload(ByteBuffer buf) throws MalformedMessageException;

	/**
	 * Called once the magic, length, type and msgId are consumed; buf must be positioned at the
	 * first payload byte.
	 */
	public static Message parse(byte type, int length, int msgId, ByteBuffer buf) throws MalformedMessageException, UnsupportedMessageException {
		Message msg;

		switch (type) {
		// CLIENT -> SERVER
		case 0: // PING
			// Type 0 is listed but not supported, as is 16 below.
			throw new UnsupportedMessageException("Not implemented");
		case 1: // LOGIN
			msg = new LoginMessage(msgId);
			break;
		case 2: // EXIT
			msg = new ExitMessage(msgId);
			break;
		case 3: // GET_STORAGE_DATA
			msg = new GetStorageDataMessage(msgId);
			break;
		case 4: // GET_FILES_IDS
			msg = new GetFilesIdsMessage(msgId);
			break;
		case 5: // GET_FILE_CHUNKS
			msg = new GetFileChunksMessage(msgId);
			break;
		case 6: // ALLOCATE_FILE
			msg = new AllocateFileMessage(msgId);
			break;
		case 7: // WRITE_FILE_CHUNK
			msg = new WriteFileChunkMessage(msgId);
			break;
		case 8: // READ_FILE_CHUNK
			msg = new ReadFileChunkMessage(msgId);
			break;
		case 9: // DELETE_FILE
			msg = new DeleteFileMessage(msgId);
			break;
		// SERVER -> CLIENT
		case 16: // PING_RESPONSE
			throw new UnsupportedMessageException("Not implemented");
		case 17: // LOGIN_RESPONSE
			msg = new LoginResponse(msgId);
			break;
		case 18: // EXIT_RESPONSE
			msg = new ExitResponse(msgId);
			break;
		case 19: // GET_STORAGE_DATA_RESPONSE
			msg = new StorageStatusResponse(msgId);
			break;
		case 20: // GET_FILES_IDS_RESPONSE
			msg = new FileListResponse(msgId);
			break;
		case 21: // GET_FILE_CHUNKS_RESPONSE
			msg = new ChunkListResponse(msgId);
			break;
		case 22: // ALLOCATE_FILE_RESPONSE
			msg = new FileCreateResponse(msgId);
			break;
		case 23: // WRITE_FILE_CHUNK_RESPONSE
			msg = new ChunkInfoMessage(msgId);
			break;
		case 24: // READ_FILE_CHUNK_RESPONSE
			msg = new ChunkDataResponse(msgId);
			break;
		case 25: // DELETE_FILE_RESPONSE
			msg = new FileDeleteResponse(msgId);
			break;

		// Codes 10 to 15, codes above 25 and negative bytes all end here.
		default:
			throw new UnsupportedMessageException("Not implemented");
		}

		// readPayload must run first, because payloadLength of variable-size messages depends on
		// fields it sets, such as the path or the credentials.
		msg.readPayload(buf);
		msg.length = 9 + msg.payloadLength();
		return msg;
	}

	/**
	 * Debug methods
	 */
	public String toString() {
		String info = "(";

		switch (this.type) {
		case 0:
			info += "PING";
			break;
		case 1:
			info += "LOGIN";
			break;
		case 2:
			info += "EXIT";
			break;
		case 3:
			info += "GET_STORAGE_DATA";
			break;
		case 4:
			info += "GET_FILES_IDS";
			break;
		case 5:
			info += "GET_FILE_CHUNKS";
			break;
		case 6:
			info += "ALLOCATE_FILE";
			break;
		case 7:
			info += "WRITE_FILE_CHUNK";
			break;
		case 8:
			info += "READ_FILE_CHUNK";
			break;
		case 9:
			info += "DELETE_FILE";
			break;
		// SERVER -> CLIENT
		case 16:
			info += "PING_RESPONSE";
			break;
		case 17:
			info += "LOGIN_RESPONSE";
			break;
		case 18:
			info += "EXIT_RESPONSE";
			break;
		case 19:
			info += "GET_STORAGE_DATA_RESPONSE";
			break;
		case 20:
			info += "GET_FILES_IDS_RESPONSE";
			break;
		case 21:
			info += "GET_FILE_CHUNKS_RESPONSE";
			break;
		case 22:
			info += "ALLOCATE_FILE_RESPONSE";
			break;
		case 23:
			info += "WRITE_FILE_CHUNK_RESPONSE";
			break;
		case 24:
			info += "READ_FILE_CHUNK_RESPONSE";
			break;
		case 25:
			info += "DELETE_FILE_RESPONSE";
			break;
		default:
			info += "UNKNOWN";
			break;
		}

		// L: counts the length field, type, id and payload, and the added 2 covers the magic
		// short; a login of "bob"/"pw" shows 16 (18 Total).
		info += ") L: ";
		info += this.length;

		info += " (" + (this.length + 2) + " Total)";

		info += " msgId: " + this.msgId;

		return info;
	}

	/**
	 * Computes the same 9 + payload figure from the current fields, so it is usable before write
	 * or parse; it excludes the 2 magic bytes.
	 */
	public final int totalLength() {
		return 9 + payloadLength();
	}
}
