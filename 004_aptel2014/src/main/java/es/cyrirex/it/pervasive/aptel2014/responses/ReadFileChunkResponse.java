/*
 * Reply to a chunk read. The payload is a success flag, the int file id, and the chunk's start,
 * end and length as longs. The chunk's data follows only when the read succeeded. Parsing copies
 * exactly length bytes into file_in and moves the input past them, and serializing writes those
 * bytes back from file_in.
 */
package es.cyrirex.it.pervasive.aptel2014.responses;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;

import java.nio.ByteBuffer;

public class ReadFileChunkResponse extends FileServerMessage {

	boolean success = false;
	int fileId;
	Chunk chunk;
	ByteBuffer file_in = null;

	public ReadFileChunkResponse(int msg_id) {
		super(READ_FILE_CHUNK_RESPONSE, msg_id);
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.put(success ? (byte) 1 : (byte) 0);
		out.putInt(fileId);
		out.putLong(chunk.getStart());
		out.putLong(chunk.getEnd());
		out.putLong(chunk.getLength());
		if (success) {
			// Flipping a duplicate leaves file_in's own position untouched and sends bytes 0 up to
			// that position, so file_in must be left positioned at the end of its data, as
			// processIncomingImpl leaves it.
			out.put(file_in.duplicate().flip());
		}
	}

	@Override
	protected int getPayloadLength() {
		// 29 fixed bytes, plus the chunk's length when the read succeeded; a 4-byte chunk gives
		// 33.
		return (int) (1 + 4 + 8 + 8 + 8 + (success ? chunk.getLength() : 0));
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		success = in.get() == 1;
		fileId = in.getInt();
		long start = in.getLong();
		long end = in.getLong();
		// The length is taken from the message itself, not computed from start and end, and it
		// sizes the data copy below.
		long length = in.getLong();
		chunk = new Chunk(start, end, Chunk.ChunkStatus.AUX_DO_NOT_PROCESS);
		if (success) {
			// the data is left positioned after the bytes read
			file_in = ByteBuffer.allocate((int) length);
			ByteBuffer in_aux = in.duplicate();
			// The limit restricts the copy to exactly length bytes, so the bytes of any following
			// frame stay in in.
			in_aux.limit((int) (in.position() + length));
			file_in.put(in_aux);
			in.position(in_aux.position());
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public int getFileId() {
		return fileId;
	}

	public Chunk getChunk() {
		return chunk;
	}

	public ByteBuffer getFile_in() {
		return file_in;
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + "FileId: " + fileId + " start byte: " + chunk.getStart() +
				" end byte: " + chunk.getEnd() + " length " + chunk.getLength();
	}
}
