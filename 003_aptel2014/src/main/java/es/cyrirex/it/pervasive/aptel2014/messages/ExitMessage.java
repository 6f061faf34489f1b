/*
 * Message type 2 with an empty payload, so its frame is only the 9-byte length, type and id header
 * plus the magic short.
 */
package es.cyrirex.it.pervasive.aptel2014.messages;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class ExitMessage extends Message {

	public ExitMessage(int msgId) {
		// EXIT
		super((byte) 2, msgId);
	}

	public final void writePayload(ByteBuffer buf) {
		// nothing to do
	}

	protected final int payloadLength() {
		return 0;
	}

	protected final void readPayload(ByteBuffer buf) {
		// nothing to do
	}
}
