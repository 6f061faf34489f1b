/*
 * Message type 9 whose payload is a single 4-byte file id.
 */
package es.cyrirex.it.pervasive.aptel2014.messages;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class DeleteFileMessage extends Message {
	private int fileId = 0;

	/**
	 * Constructors
	 */
	public DeleteFileMessage(int msgId) {
		// DELETE_FILE
		super((byte) 9, msgId);
	}

	/**
	 * The file id comes before the message id here; the single-argument constructor leaves the
	 * file id at 0.
	 */
	public DeleteFileMessage(int fileId, int msgId) {
		super((byte) 9, msgId);
		this.fileId = fileId;
	}

	public final void writePayload(ByteBuffer buf) {
		buf.putInt(fileId);
	}

	/**
	 * Fixed at 4 bytes, matching the one int written and read.
	 */
	protected final int payloadLength() {
		return 4;
	}

	protected final void readPayload(ByteBuffer buf) {
		fileId = buf.getInt();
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
