/*
 * Message type 4 with no payload; parse builds it from the header alone, and readPayload consumes
 * no bytes.
 */
package es.cyrirex.it.pervasive.aptel2014.messages;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class GetFilesIdsMessage extends Message {

	public GetFilesIdsMessage(int msgId) {
		// GET_FILES_IDS
		super((byte) 4, msgId);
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
