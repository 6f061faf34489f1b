package es.cyrirex.it.pervasive.aptel2014.cmds;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.ByteBuffer;

public class DeleteFileCommand extends FileServerMessage {

	/**
	 * The id of the file to be deleted.
	 */
	int fileId = 0;	

	public DeleteFileCommand(int msg_id) {	
		super(DELETE_FILE, msg_id);
	}
	
	/**
	 * The file id comes first and the message id second; the one-argument form leaves fileId at 0.
	 */
	public DeleteFileCommand(int fileId, int msg_id) {
		super(DELETE_FILE, msg_id);
		this.fileId = fileId;
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.putInt(fileId);
	}

	@Override
	protected int getPayloadLength() {
		return 4;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		// Reads exactly four bytes with no range check, so a shorter buffer raises
		// BufferUnderflowException from getInt.
		fileId = in.getInt();
	}
	
	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + "FileId: " + this.fileId;
	}
}
