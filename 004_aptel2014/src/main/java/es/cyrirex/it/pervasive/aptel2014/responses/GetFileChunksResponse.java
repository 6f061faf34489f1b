/*
 * Reply that lists a file's byte ranges. The payload is a success flag, the int file id, an int
 * list length, an int chunk count, and then 24 bytes per chunk: start, end and length as longs.
 * When parsing, the list length and each chunk's length are skipped and only start and end are
 * kept. Each chunk is checked against the bytes still remaining before it is read.
 */
package es.cyrirex.it.pervasive.aptel2014.responses;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GetFileChunksResponse extends FileServerMessage {

	boolean success = false;
	int fileId;
	List<Chunk> chunkList = new ArrayList<Chunk>();

	public GetFileChunksResponse(int msg_id) {
		super(GET_FILE_CHUNKS_RESPONSE, msg_id);
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.put(success ? (byte) 1 : (byte) 0);
		out.putInt(fileId);
		// The list length counts the count int plus 24 bytes per chunk, so 2 chunks give 4 + 48 =
		// 52.
		out.putInt(4 + chunkList.size() * 24);
		out.putInt(chunkList.size());
		for (Chunk ch : chunkList) {
			out.putLong(ch.getStart());
			out.putLong(ch.getEnd());
			out.putLong(ch.getLength());
		}
	}

	@Override
	protected int getPayloadLength() {
		// Flag, id, list length and count, then 24 bytes per chunk; 2 chunks give 13 + 48 = 61.
		return 1 + 4 + 4 + 4 + chunkList.size() * 24;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		success = in.get() == 1;
		fileId = in.getInt();
		// skip the length of the list
		in.getInt();
		int chunks = in.getInt();
		for (int i = 0; i < chunks; i++) {
			// A count larger than the chunks actually present fails here instead of underflowing
			// the buffer.
			if (in.remaining() < 24) {
				throw new InvalidFileServerMessageFormat("Not enough information according to the number of chunks stated in the message");
			}
			long start = in.getLong();
			long end = in.getLong();
			// skip the length field
			in.getLong();
			chunkList.add(new Chunk(start, end, Chunk.ChunkStatus.AUX_DO_NOT_PROCESS));
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public int getFileId() {
		return fileId;
	}

	public List<Chunk> getChunkList() {
		return chunkList;
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + "success: " + success + " fileId: " + fileId + " number of chunks: " + chunkList.size();
	}
}
