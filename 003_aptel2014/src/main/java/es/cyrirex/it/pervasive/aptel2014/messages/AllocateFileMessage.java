/*
 * Message type 6 that carries a file path and a byte count, serialized as a 2-byte path length,
 * the US-ASCII path bytes and an 8-byte size.
 */
package es.cyrirex.it.pervasive.aptel2014.messages;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class AllocateFileMessage extends Message {
	private String filePath = null;
	private long size = 0;

	/**
	 * Constructors
	 */
	public AllocateFileMessage(int msgId) {
		// ALLOCATE_FILE
		super((byte) 6, msgId);
	}

	public AllocateFileMessage(int msgId, String filePath, long size) {
		this(msgId);
		this.filePath = filePath;
		this.size = size;
	}

	public final void writePayload(ByteBuffer buf) {
		// The short prefix counts characters, and payloadLength counts one byte per character; for
		// example "a/b" with size 10 gives 2 + 3 + 8 = 13 payload bytes.
		buf.putShort((short) this.filePath.length());
		buf.put(this.filePath.getBytes(Charset.forName("US-ASCII")));
		buf.putLong(this.size);
	}

	protected final int payloadLength() {
		return 2 + this.filePath.length() + 8;
	}

	protected final void readPayload(ByteBuffer buf) {
		// Fields are read in the same order writePayload puts them: length prefix, path bytes,
		// then the size.
		short strLength = buf.getShort();
		byte[] strBytes = new byte[strLength];
		buf.get(strBytes);
		this.filePath = new String(strBytes, Charset.forName("US-ASCII"));

		this.size = buf.getLong();
	}

	public final String getFilePath() {
		return filePath;
	}

	public final long getSize() {
		return size;
	}

	/**
	 * Debug methods
	 */
	public final String toString() {
		String info = super.toString();

		info += "\nFilePath: " + this.filePath + " Length to allocate: " + this.size;

		return info;
	}
}
