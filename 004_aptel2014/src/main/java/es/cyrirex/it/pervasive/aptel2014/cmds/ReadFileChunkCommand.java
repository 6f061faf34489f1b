package es.cyrirex.it.pervasive.aptel2014.cmds;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;

import java.nio.ByteBuffer;

public class ReadFileChunkCommand extends FileServerMessage{

	/**
	 * The id of the file to be read.
	 */
	int fileId;
	/**
	 * The range to read; it must be non-null before serializing or printing, since both call its
	 * getters.
	 */
	Chunk chunk;

	public ReadFileChunkCommand(int msg_id) {
		super(READ_FILE_CHUNK, msg_id);
	}

	public ReadFileChunkCommand(int fileId, Chunk chunk, int msg_id) {
		super(READ_FILE_CHUNK, msg_id);
		this.fileId = fileId;
		this.chunk = chunk;
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.putInt(fileId);
		out.putLong(chunk.getStart());
		out.putLong(chunk.getEnd());
		out.putLong(chunk.getLength());		
	}

	@Override
	protected int getPayloadLength() {
		return 4 + 8 + 8 + 8;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in)throws InvalidFileServerMessageFormat {
		fileId = in.getInt();
		long start = in.getLong();
		long end = in.getLong();
		// skip the length field
		in.getLong();
		this.chunk = new Chunk(start, end, Chunk.ChunkStatus.AUX_DO_NOT_PROCESS);
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public Chunk getChunk() {
		return chunk;
	}

	public void setChunk(Chunk chunk) {
		this.chunk = chunk;
	}

	@Override
	public String toString() {
		// Calls the chunk's getters, so chunk must be set before printing.
		return super.toString() + "\n" + "FileId: " + this.fileId + " start byte: " + this.chunk.getStart() +
				" end byte: " + this.chunk.getEnd() +
				" length " + this.chunk.getLength();
	}
}
