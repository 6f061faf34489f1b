package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class ExitResponse extends Message {

	/**
	 * Constructor with message id number
	 * @param msgid message id
	 */
	public ExitResponse(int msgid) {
		super((byte) 18,msgid);
	}

	/* This message has not payload so do noting
	 */
	@Override
	public void writePayload(ByteBuffer buff) { }
	
	@Override
	protected int payloadLength() {
		// Zero must agree with writePayload, which writes nothing.
		return 0;
	}
	
	/* This message has not payload so do noting
	 */
	@Override
	protected void readPayload(ByteBuffer payload) { }
}
