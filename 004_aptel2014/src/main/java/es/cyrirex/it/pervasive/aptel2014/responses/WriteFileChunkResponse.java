/*
 * Holds the server's reply to a chunk write: a success flag, the file id and the chunk's bounds,
 * carried as a fixed 29-byte payload. serializePayload writes the flag, the file id, then the
 * chunk's start, end and length, and processIncomingImpl reads them back in that same order. Both
 * methods must stay in step with getPayloadLength. Parsing rebuilds only start and end; the length
 * field is read and dropped.
 */
package es.cyrirex.it.pervasive.aptel2014.responses;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;

import java.nio.ByteBuffer;

public class WriteFileChunkResponse extends FileServerMessage {

	boolean success = false;
	int fileId;
	Chunk chunk;

	public WriteFileChunkResponse(int msg_id) {
		super(WRITE_FILE_CHUNK_RESPONSE, msg_id);
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.put(success ? (byte) 1 : (byte) 0);
		out.putInt(fileId);
		// A chunk must be set before serializing, since its start, end and length are read here.
		out.putLong(chunk.getStart());
		out.putLong(chunk.getEnd());
		out.putLong(chunk.getLength());
	}

	@Override
	protected int getPayloadLength() {
		// One flag byte, a 4-byte file id and three 8-byte longs give 29 bytes.
		return 1 + 4 + 8 + 8 + 8;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		// Any byte other than 1 reads as failure.
		success = in.get() == 1;
		fileId = in.getInt();
		long start = in.getLong();
		long end = in.getLong();
		// skip the length field
		in.getLong();
		// The rebuilt chunk is marked AUX_DO_NOT_PROCESS, and the length read above plays no part
		// in it.
		chunk = new Chunk(start, end, Chunk.ChunkStatus.AUX_DO_NOT_PROCESS);
	}

	public boolean isSuccess() {
		return success;
	}

	public Chunk getChunk() {
		return chunk;
	}

	@Override
	public String toString() {
		// This reads the chunk's bounds, so it needs a chunk that was set or parsed.
		return super.toString() + "\n" + "success: " + success + " fileId: " + fileId + " start byte: " + chunk.getStart() +
				" end byte: " + chunk.getEnd();
	}
}
