/*
 * Encodes and decodes the type-25 reply to a file deletion as a 5-byte payload: a success byte, 1
 * for true and 0 for false, then the int file id. Reading treats any byte other than 1 as failure,
 * and only the flag has a getter.
 */
package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class FileDeleteResponse extends Message {

	private int fileId = 0;
	private boolean success = false;
	
	public FileDeleteResponse(int msgid) {
		super((byte) 25,msgid);
	}
	
	public FileDeleteResponse(boolean success, int fileId, int msgid) {
		super((byte) 25,msgid);
        this.success = success;
        this.fileId = fileId;
	}

	@Override
	public void writePayload(ByteBuffer buff) {
		buff.put(success ? (byte)1 : (byte)0);
		buff.putInt(fileId);
	}
	
	@Override
	protected int payloadLength() {
		return 5;
	}
	
	@Override
	protected void readPayload(ByteBuffer payload) {
	 success = payload.get() == 1;
	 fileId = payload.getInt();
	}
	
	public boolean getSuccess() {
		return success;
	}
	
	@Override
	public String toString() {
	   String hlp = super.toString();
	   hlp +="\nsuccess: "+success+" fileId: "+ fileId;
	   return hlp;
	} 
}
