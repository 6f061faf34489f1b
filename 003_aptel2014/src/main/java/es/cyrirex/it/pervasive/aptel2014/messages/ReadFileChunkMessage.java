/*
 * Message type 8 that asks for a byte range of a file: a 4-byte file id, then start, end and
 * length as longs, a fixed 28-byte payload. On read, the range is rebuilt from start and end only,
 * tagged AUX_DO_NOT_PROCESS.
 */
package es.cyrirex.it.pervasive.aptel2014.messages;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;

import java.nio.ByteBuffer;

public final class ReadFileChunkMessage extends Message {
	private int fileId;
	private Segment range;

	/**
	 * Constructors
	 */
	public ReadFileChunkMessage(int msgId) {
		// READ_FILE_CHUNK
		super((byte) 8, msgId);
	}

	public ReadFileChunkMessage(int fileId, Segment range, int msgId) {
		super((byte) 8, msgId);
		this.fileId = fileId;
		this.range = range;
	}

	public final void writePayload(ByteBuffer buf) {
		buf.putInt(this.fileId);

		buf.putLong(this.range.getStart());
		buf.putLong(this.range.getEnd());
		// The length goes on the wire, though readPayload discards it and builds the Segment from
		// start and end.
		buf.putLong(this.range.getLength());
	}

	protected final int payloadLength() {
		// sum a 4 bytes int and 3 longs (3 * 8 bytes = 24)
		return 4 + 24;
	}

	protected final void readPayload(ByteBuffer buf) {
		this.fileId = buf.getInt();

		long start = buf.getLong();
		long end = buf.getLong();
		// This long must still be consumed so the buffer position ends exactly after the 28
		// payload bytes.
		buf.getLong(); // read length
		this.range = new Segment(start, end, SegmentStatus.AUX_DO_NOT_PROCESS);
	}

	public final int getFileId() {
		return fileId;
	}

	public final Segment getRange() {
		return range;
	}

	/**
	 * Debug methods
	 */
	public final String toString() {
		String info = super.toString();

		info += "\nFileId: " + this.fileId + " start byte: " + this.range.getStart() + " end byte: "
				+ this.range.getEnd() + " length " + this.range.getLength();

		return info;
	}

}
