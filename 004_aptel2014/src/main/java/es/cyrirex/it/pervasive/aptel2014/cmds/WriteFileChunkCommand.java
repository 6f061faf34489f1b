package es.cyrirex.it.pervasive.aptel2014.cmds;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class WriteFileChunkCommand extends FileServerMessage {

	/**
	 * The id of the file to be written.
	 */
	int fileId;
	Chunk chunk;
	/**
	 * Source of outgoing bytes or holder of received ones; null until set or decoded.
	 */
	ByteBuffer file_in = null;

	public WriteFileChunkCommand(int msg_id) {
		super(WRITE_FILE_CHUNK, msg_id);
	}

	public WriteFileChunkCommand(int fileId, Chunk chunk, int msg_id) {
		super(WRITE_FILE_CHUNK, msg_id);
		this.fileId = fileId;
		this.chunk = chunk;
	}

	public ByteBuffer getFile_in() {
		return file_in;
	}

	public void setFile_in(ByteBuffer file_in) {
		this.file_in = file_in;
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.putInt(fileId);
		out.putLong(chunk.getStart());
		out.putLong(chunk.getEnd());
		out.putLong(chunk.getLength());
		// The check comes after the 28-byte header is already in out, so a missing source leaves
		// those header bytes written.
		if(this.file_in == null) {
			throw new NoInputConfiguredException("Configure first the bytebuffer from the file to fetch contents setFileIn method");
		}
		// A duplicate shares content but keeps its own position and limit, so narrowing it leaves
		// file_in's limit unchanged; with position 100 and a length of 50 the limit becomes 150.
		ByteBuffer file_in_aux = this.file_in.duplicate();
		file_in_aux.limit((int) (this.file_in.position() + chunk.getLength()));
		out.put(file_in_aux);
		// advance the source buffer past the bytes just written
		this.file_in.position(file_in_aux.position());
	}

	@Override
	protected int getPayloadLength() {
		// 28 header bytes plus the chunk length, cast to int.
		return (int) ((4 + 8 + 8 + 8) + chunk.getLength());
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		fileId = in.getInt();
		long start = in.getLong();
		long end = in.getLong();
		long length = in.getLong();
		// Rejects a declared length that is negative or larger than what remains, before anything
		// is allocated.
		if (length < 0 || length > in.remaining()) {
			throw new BufferUnderflowException();
		}
		this.chunk = new Chunk(start, end, Chunk.ChunkStatus.AUX_DO_NOT_PROCESS);
		// After the copy below, file_in's position sits at its end and the buffer is not flipped.
		this.file_in = ByteBuffer.allocate((int)length);
		// The same duplicate-and-limit pattern as serializing: only length bytes are copied, and
		// in's position is then advanced to match.
		ByteBuffer in_aux = in.duplicate();
		in_aux.limit((int) (in.position() + length));
		file_in.put(in_aux);
		// we refresh the position
		in.position(in_aux.position());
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
		return super.toString() + "\n" + "FileId: " + this.fileId + " start byte: " + this.chunk.getStart() +
				" end byte: " + this.chunk.getEnd() +
				" length " + this.chunk.getLength();
	}
}
