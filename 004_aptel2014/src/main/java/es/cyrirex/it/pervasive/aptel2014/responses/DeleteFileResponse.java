/*
 * Reply to a file deletion, with the same 5-byte layout as the allocation reply: a success flag
 * byte, then the int file id. Any flag byte other than 1 decodes as false. The file id has no
 * getter and shows up only in toString.
 */
package es.cyrirex.it.pervasive.aptel2014.responses;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.ByteBuffer;

public class DeleteFileResponse extends FileServerMessage {

	boolean success = false;
	int fileId;

	public DeleteFileResponse(int msg_id) {
		super(DELETE_FILE_RESPONSE, msg_id);
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.put(success ? (byte) 1 : (byte) 0);
		out.putInt(fileId);
	}

	@Override
	protected int getPayloadLength() {
		// One flag byte plus a 4-byte int; this must match what serializePayload writes.
		return 1 + 4;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		success = in.get() == 1;
		fileId = in.getInt();
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + "success: " + success + " fileId: " + fileId;
	}
}
