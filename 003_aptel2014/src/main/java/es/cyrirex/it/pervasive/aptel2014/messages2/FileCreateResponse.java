/*
 * Encodes and decodes the type-22 reply to a file creation: a 5-byte payload of a success byte (1
 * for true, 0 otherwise) followed by the int file id. On reading, any byte other than 1 counts as
 * failure.
 */
package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class FileCreateResponse extends Message {

	private boolean success = false;
	/**
	 * Stays 0 unless set by the constructor or by readPayload.
	 */
	private int fileId = 0; 
	
	public FileCreateResponse(int msgid, boolean success, int fileId) {
		this(msgid);
		this.success = success;
		this.fileId = fileId;
	}
	
	public FileCreateResponse(int msg) {
		super((byte) 22,msg);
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
	
	public int getFileId() {
		return fileId;
	}
	
	@Override
	public String toString() {
	   String hlp = super.toString();
	   hlp +="\nsuccess: "+success+" fileId: "+ fileId;
	   return hlp;
	} 
}
