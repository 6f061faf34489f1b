/*
 * Message type 5 carrying one 4-byte file id, written and read at the same payload position.
 */
package es.cyrirex.it.pervasive.aptel2014.messages;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class GetFileChunksMessage extends Message {
	/**
	 * Stays -1 when built from the id-only constructor, until readPayload fills it.
	 */
	private int fileId = -1;

	/**
	 * Constructors
	 */
	public GetFileChunksMessage(int msgId) {
		// GET_FILE_CHUNKS
		super((byte) 5, msgId);
	}

	/**
	 * The file id comes before the message id in the argument list.
	 */
	public GetFileChunksMessage(int fileId, int msgId) {
		this(msgId);
		this.fileId = fileId;
	}

	public final void writePayload(ByteBuffer buf) {
		buf.putInt(this.fileId);
	}

	protected final int payloadLength() {
		// sum a 4 bytes int
		return 4;
	}

	protected final void readPayload(ByteBuffer buf) {
		this.fileId = buf.getInt();
	}

	public final int getFileId() {
		return fileId;
	}

	/**
	 * Debug methods
	 */
	public final String toString() {
		String info = super.toString();

		info += "\nFileId: " + this.fileId;

		return info;
	}

}
