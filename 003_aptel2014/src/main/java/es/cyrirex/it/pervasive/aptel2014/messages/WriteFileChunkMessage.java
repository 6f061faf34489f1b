package es.cyrirex.it.pervasive.aptel2014.messages;

import es.cyrirex.it.pervasive.aptel2014.exceptions.NotConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;

import java.nio.ByteBuffer;

/**
 * Carries one byte range of a file; the chunk buffer must be set before write is called.
 */
public final class WriteFileChunkMessage extends Message {
	private int fileId;
	private Segment range;
	private ByteBuffer chunk = null;

	/**
	 * Constructors
	 */
	public WriteFileChunkMessage(int msgId) {
		// WRITE_FILE_CHUNK
		super((byte) 7, msgId);
	}

	public WriteFileChunkMessage(int fileId, Segment range, int msgId) {
		super((byte) 7, msgId);
		this.fileId = fileId;
		this.range = range;
	}

	public final ByteBuffer getChunk() {
		return chunk;
	}

	public final void setChunk(ByteBuffer chunk) {
		this.chunk = chunk;
	}

	public final void writePayload(ByteBuffer buf) {
		buf.putInt(this.fileId);

		buf.putLong(this.range.getStart());
		buf.putLong(this.range.getEnd());
		buf.putLong(this.range.getLength());

		// putting a part of the file passed as a parameter
		if (this.chunk != null) {

			/*
			 * A duplicate buffer with its own position and limit is used so that only
			 * this chunk's bytes are written. The position of the original is then
			 * updated so the next chunk can be extracted if this method is called again.
			 */
			ByteBuffer duplicated = this.chunk.duplicate();
			// The limit is the current position plus the range length, so exactly that many bytes
			// are copied. For example, position 100 and length 50 give limit 150.
			duplicated.limit((int) (this.chunk.position() + range.getLength()));

			// Write bytes limited
			buf.put(duplicated);

			// Assign new position to original so we could transmit in diferent
			// messages
			this.chunk.position(duplicated.position());

		} else {
			// When this is thrown, the file id and range fields are already in buf.
			throw sneakyThrow(new NotConfiguredException(
					"Configure first the bytebuffer from the file to fetch contents setFileIn method"));
		}

	}

	/**
	 * Counts the chunk bytes by range length, not by how many bytes remain in chunk.
	 */
	protected final int payloadLength() {
		// sum a 4 bytes int and 3 longs (3 * 8 bytes = 24)
		// and chunk length

		// Warning: Int limitation
		return (int) (4 + 24 + this.range.getLength());
	}

	protected final void readPayload(ByteBuffer buf) {
		this.fileId = buf.getInt();

		long start = buf.getLong();
		long end = buf.getLong();
		// read length
		long length = buf.getLong();
		this.range = new Segment(start, end, SegmentStatus.AUX_DO_NOT_PROCESS);

		// read the byte array stored at this purpose
		// Warning: Int limitation
		this.chunk = ByteBuffer.allocate((int) length);
		// After the copy, the chunk's position sits at its end.
		ByteBuffer duplicated = buf.duplicate();
		duplicated.limit((int) (buf.position() + length));
		this.chunk.put(duplicated);
		// Advance the source buffer past the chunk so later reads start after it.
		buf.position(duplicated.position());

		/*
		 * duplicate from this instance will start where the last one is
		 * positioned at
		 */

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

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
