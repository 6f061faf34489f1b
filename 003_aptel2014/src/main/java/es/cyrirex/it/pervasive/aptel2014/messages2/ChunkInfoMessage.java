/*
 * Encodes and decodes the type-23 message that reports one chunk of a file: a success flag, the
 * file id and the chunk's start, end and length, always as a 29-byte payload. writePayload and
 * readPayload use the same field order, so a change to one must also go into the other and into
 * payloadLength.
 */
package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class ChunkInfoMessage extends Message {
	
	private boolean success = false;
	private Segment	chunk;
	private int fileId;

	public ChunkInfoMessage(boolean success, int msgid, int fileId, Segment chunk) {
		this(msgid);
		this.success = success;
		this.chunk = chunk;
		this.fileId = fileId;
	}
	
	public ChunkInfoMessage(int msgid) {
		super((byte) 23,msgid);
	}
	
	@Override
	public void writePayload(ByteBuffer buff) {
		buff.put(success?(byte)1:(byte)0);
		buff.putInt(fileId);
		// A null chunk still writes 29 bytes, with start, end and length all zero, so the declared
		// payload length still holds.
		if (chunk!= null ) {
		 buff.putLong(chunk.getStart());
		 buff.putLong(chunk.getEnd());
		 buff.putLong(chunk.getLength());
		}
		else {
			System.err.println("Chunk is null!!! "+toString());
			buff.putLong(0);
			buff.putLong(0);
			buff.putLong(0);
		}
	}
	
	@Override
	protected int payloadLength() {
		return 29;//1+8+8+8+4
	}
	
	@Override
	protected void readPayload(ByteBuffer payload) {
		success = payload.get() == 1;
		fileId = payload.getInt();
		long start  = payload.getLong();
		long end    = payload.getLong();
		// The length is read only to move past it; the rebuilt Segment is made from start and end
		// alone.
		payload.getLong(); // length is not kept
		chunk = new Segment(start, end, SegmentStatus.AUX_DO_NOT_PROCESS);
	}
	
	public boolean getSuccess() {
		return success;
	}
	
	/**
	 * @return the chunk
	 */
	public Segment getChunk() {
		return chunk;
	}
	
	@Override
	public String toString() {
		if (success && chunk != null)
			return super.toString()+ "\nFileId: "+ fileId+ " start byte: "+ chunk.getStart() +" end byte: "+ chunk.getEnd() + " length " + chunk.getLength();
		else
			return super.toString() + "\nError";
	}
}
