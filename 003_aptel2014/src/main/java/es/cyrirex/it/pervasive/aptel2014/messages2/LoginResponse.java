/*
 * Carries the type-17 login reply as a one-byte payload: 1 when logged in, 0 when not. Reading is
 * stricter than in the other replies here: any other byte raises MalformedMessageException instead
 * of being taken as false.
 */
package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.exceptions.MalformedMessageException;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class LoginResponse extends Message {

	/**
	 * Public and mutable, so callers read or change it directly, without an accessor.
	 */
	public boolean loggedIn = false;
	
	public LoginResponse(int msgid) {
		super((byte) 17,msgid);
	}
	
	public LoginResponse(boolean logged, int msgid) {
		super((byte) 17,msgid);
		loggedIn = logged;
	}
	
	@Override
	protected int payloadLength() {
		return 1;
	}
	
	@Override
	public void writePayload(ByteBuffer buff) {
		buff.put(loggedIn?(byte)1:(byte)0);
	}

	@Override
	protected void readPayload(ByteBuffer payload)
			throws MalformedMessageException {
		byte doSuccess = payload.get();
		if (doSuccess == 1) {
			loggedIn = true;
		}
		else if (doSuccess == 0) {
			loggedIn=false;
		}
		else {
			throw new MalformedMessageException("Error if message format. The value of "+
			"logged in is not 0x00 (loggedIn) or 0x01 (not logged in)"); 			
		}
	}

	@Override
	public String toString() {
		String hlp = " success: "+loggedIn;
		hlp=super.toString()+"\n"+hlp;
		return hlp;
	}	
}
