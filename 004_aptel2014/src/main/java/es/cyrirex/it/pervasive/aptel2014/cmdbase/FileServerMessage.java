/*
 * Base type for messages of a binary file-server protocol. It defines byte codes for commands (0
 * to 9) and their responses (command code plus 16), and lets subclasses supply the payload length
 * and how the payload is written and parsed. Sending goes through serializeCommand, which writes
 * the common header and then calls serializePayload. Receiving goes through getFileServerCommand,
 * which builds the subclass for a code and calls processIncoming, which runs processIncomingImpl.
 * Both paths then store the header-plus-payload length in commandLength, which toString reports.
 */
package es.cyrirex.it.pervasive.aptel2014.cmdbase;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.UnsupportedMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmds.AllocateFileCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.DeleteFileCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.ExitCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.GetFileChunksCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.GetFileIdsCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.GetStorageDataCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.LoginCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.ReadFileChunkCommand;
import es.cyrirex.it.pervasive.aptel2014.cmds.WriteFileChunkCommand;
import es.cyrirex.it.pervasive.aptel2014.responses.AllocateFileResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.DeleteFileResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetFileChunksResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetFileIdsResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.GetStorageDataResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.ReadFileChunkResponse;
import es.cyrirex.it.pervasive.aptel2014.responses.WriteFileChunkResponse;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public abstract class FileServerMessage {
		
	/**
	 * Equals 256 + 17 = 273; serializeCommand writes it as the first two bytes of every outgoing
	 * message.
	 */
	public static final short PROTOCOL_TAG = (1 << 8) + 17;
	static final Logger logger = Logger.getLogger(FileServerMessage.class.getName());
		
	/** Commands **/
	public static final byte PING = 0;
	public static final byte LOGIN = 1;
	public static final byte EXIT = 2;
	public static final byte GET_STORAGE_DATA = 3;
	public static final byte GET_FILES_IDS = 4;
	public static final byte GET_FILE_CHUNKS = 5;
	public static final byte ALLOCATE_FILE = 6;
	public static final byte WRITE_FILE_CHUNK = 7;
	public static final byte READ_FILE_CHUNK = 8;
	public static final byte DELETE_FILE = 9;

	/** Responses **/
	public static final byte PING_RESPONSE = (1 << 4) + PING;
	public static final byte LOGIN_RESPONSE = (1 << 4) + LOGIN;
	public static final byte EXIT_RESPONSE = (1 << 4) + EXIT;
	public static final byte GET_STORAGE_DATA_RESPONSE = (1 << 4) + GET_STORAGE_DATA;
	public static final byte GET_FILES_IDS_RESPONSE = (1 << 4) + GET_FILES_IDS;
	public static final byte GET_FILE_CHUNKS_RESPONSE = (1 << 4) + GET_FILE_CHUNKS;
	public static final byte ALLOCATE_FILE_RESPONSE = (1 << 4) + ALLOCATE_FILE;
	public static final byte WRITE_FILE_CHUNK_RESPONSE = (1 << 4) + WRITE_FILE_CHUNK;
	public static final byte READ_FILE_CHUNK_RESPONSE = (1 << 4) + READ_FILE_CHUNK;
	public static final byte DELETE_FILE_RESPONSE = (1 << 4) + DELETE_FILE;		

	public static final String ProtocolPathSeparator = "/";
	
	/**
	 * Starts at 0 or the constructor argument and is overwritten with 9 plus the payload length
	 * after each serializeCommand or processIncoming.
	 */
	public int commandLength = 0;
	public byte cmd = 0;
	public int msg_id = 0;
	public ByteBuffer payload;
	
	public FileServerMessage(byte cmd, int msg_id)
	{
		this.cmd = cmd;
		this.msg_id = msg_id;
	}
	
	/**
	 * The given length is kept only until serializeCommand or processIncoming replaces it.
	 */
	public FileServerMessage(byte cmd, int length, int msg_id)
	{
		this(cmd, msg_id);
		this.commandLength = length;
	}
	
	abstract public void serializePayload(ByteBuffer out) throws FileServerMessageException, NoInputConfiguredException;
	abstract protected int getPayloadLength();
	
	/**
	 * Writes, in order, the 2-byte tag, a 4-byte length field holding 5 plus the payload length,
	 * the 1-byte code, the 4-byte msg_id and then the subclass payload, in the buffer's byte
	 * order; a buffer without enough room throws BufferOverflowException with the earlier bytes
	 * already written.
	 */
	public void serializeCommand(ByteBuffer out) throws FileServerMessageException, NoInputConfiguredException
	{
		out.putShort(PROTOCOL_TAG);
		out.putInt(3 + 1 + 1 + getPayloadLength());
		out.put(cmd);
		out.putInt(msg_id);
		
		serializePayload(out);
		// Stores 9 plus the payload length, e.g. a 10-byte payload gives 19.
		setCommandLength(3 + 1 + 1 + 4 + getPayloadLength());
	}
	
	/**
	 * Parsing runs first and the stored length is recomputed from getPayloadLength afterwards; the
	 * commandLength argument goes only to processIncomingImpl and is never stored directly.
	 */
	protected void processIncoming(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat
	{
		processIncomingImpl(cmd, commandLength, in);
		setCommandLength(3 + 1 + 1 + 4 + getPayloadLength());
	}
	
	abstract protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat;
	
	/**
	 * The caller has already read the code, length and msg_id; this picks the subclass for the
	 * code, builds it with msg_id and lets it read its payload from in. PING, PING_RESPONSE and
	 * any unlisted code throw UnsupportedMessageException before in is read; e.g. code 17 yields a
	 * LoginResponse.
	 */
	static public FileServerMessage getFileServerCommand(byte cmd, int commandLength, int msg_id, ByteBuffer in) throws UnsupportedMessageException, InvalidFileServerMessageFormat
	{
		FileServerMessage result = null;
		switch (cmd)
		{
			//Commands
			case PING:
				throw new UnsupportedMessageException("Not implemented");
			case LOGIN:
				result = new LoginCommand(msg_id);
				break;
			case EXIT:
				result = new ExitCommand(msg_id);
				break;
			case GET_STORAGE_DATA:
				result = new GetStorageDataCommand(msg_id);
				break;
			case GET_FILES_IDS:
				result = new GetFileIdsCommand(msg_id);
				break;
			case GET_FILE_CHUNKS:
				result = new GetFileChunksCommand(msg_id);
				break;
			case ALLOCATE_FILE:
				result = new AllocateFileCommand(msg_id);
				break;
			case WRITE_FILE_CHUNK:
				result = new WriteFileChunkCommand(msg_id);
				break;
			case READ_FILE_CHUNK:
				result = new ReadFileChunkCommand(msg_id);
				break;
			case DELETE_FILE:
				result = new DeleteFileCommand(msg_id);
				break;
				
			//Responses		
			case PING_RESPONSE:
				throw new UnsupportedMessageException("Not implemented");
			case LOGIN_RESPONSE:
				result = new LoginResponse(msg_id);
				break;
			case EXIT_RESPONSE:
				result = new ExitResponse(msg_id);
				break;
			case GET_STORAGE_DATA_RESPONSE:
				result = new GetStorageDataResponse(msg_id);
				break;
			case GET_FILES_IDS_RESPONSE:
				result = new GetFileIdsResponse(msg_id);
				break;
			case GET_FILE_CHUNKS_RESPONSE:
				result = new GetFileChunksResponse(msg_id);
				break;
			case ALLOCATE_FILE_RESPONSE:
				result = new AllocateFileResponse(msg_id);
				break;
			case WRITE_FILE_CHUNK_RESPONSE:
				result = new WriteFileChunkResponse(msg_id);
				break;
			case READ_FILE_CHUNK_RESPONSE:
				result = new ReadFileChunkResponse(msg_id);
				break;
			case DELETE_FILE_RESPONSE:
				result = new DeleteFileResponse(msg_id);
				break;
				
			default:
				throw new UnsupportedMessageException("Not implemented");
		}
		// Every case that does not throw assigns result, so it is non-null here; payload parse
		// errors surface as InvalidFileServerMessageFormat.
		result.processIncoming(cmd, commandLength, in);
		return result;
	};
	
	/**
	 * Builds a summary such as "(LOGIN) L: 19 (21 Total) msgId: 5": the name of the code or
	 * UNKNOWN, the stored commandLength, that length plus 2, and msg_id.
	 */
	@Override
	public String toString() {
		
		String summary = "(";
		
		switch (cmd)
		{
			//Commands
			case PING:
				summary += "PING";
				break;
			case LOGIN:
				summary += "LOGIN";
				break;
			case EXIT:
				summary += "EXIT";
				break;
			case GET_STORAGE_DATA:
				summary += "GET_STORAGE_DATA";
				break;
			case GET_FILES_IDS:
				summary += "GET_FILES_IDS";
				break;
			case GET_FILE_CHUNKS:
				summary += "GET_FILE_CHUNKS";
				break;
			case ALLOCATE_FILE:
				summary += "ALLOCATE_FILE";
				break;
			case WRITE_FILE_CHUNK:
				summary += "WRITE_FILE_CHUNK";
				break;
			case READ_FILE_CHUNK:
				summary += "READ_FILE_CHUNK";
				break;
			case DELETE_FILE:
				summary += "DELETE_FILE";
				break;
				
			//Responses		
			case PING_RESPONSE:
				summary += "PING_RESPONSE";
				break;
			case LOGIN_RESPONSE:
				summary += "LOGIN_RESPONSE";
				break;
			case EXIT_RESPONSE:
				summary += "EXIT_RESPONSE";
				break;
			case GET_STORAGE_DATA_RESPONSE:
				summary += "GET_STORAGE_DATA_RESPONSE";
				break;
			case GET_FILES_IDS_RESPONSE:
				summary += "GET_FILES_IDS_RESPONSE";
				break;
			case GET_FILE_CHUNKS_RESPONSE:
				summary += "GET_FILE_CHUNKS_RESPONSE";
				break;
			case ALLOCATE_FILE_RESPONSE:
				summary += "ALLOCATE_FILE_RESPONSE";
				break;
			case WRITE_FILE_CHUNK_RESPONSE:
				summary += "WRITE_FILE_CHUNK_RESPONSE";
				break;
			case READ_FILE_CHUNK_RESPONSE:
				summary += "READ_FILE_CHUNK_RESPONSE";
				break;
			case DELETE_FILE_RESPONSE:
				summary += "DELETE_FILE_RESPONSE";
				break;
			default:
				summary += "UNKNOWN";
				break;			
		}
		
		summary += ") L: " + commandLength + " (" + (commandLength + 2) + " Total)" +
				" msgId: " + msg_id;
		
		return summary;
	}

	/**
	 * Recomputes 9 plus the current payload length on each call instead of reading the field, so
	 * it can differ from commandLength, which the constructor and direct writes also set.
	 */
	public int getCommandLength() {
		return 3 + 1 + 1 + 4 + getPayloadLength();
	}

	/**
	 * Only serializeCommand and processIncoming call this.
	 */
	private void setCommandLength(int commandLength) {
		this.commandLength = commandLength;
	}	
	
}
