/*
 * Encodes and decodes an allocate-file request carrying a relative path and a size to allocate.
 * The payload is a 2-byte path length, the path as US-ASCII bytes, then an 8-byte size.
 * serializePayload writes it, getPayloadLength reports its size and processIncomingImpl reads it
 * back into the two fields. The path must be set before serializing or sizing, since both read its
 * length.
 */
package es.cyrirex.it.pervasive.aptel2014.cmds;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class AllocateFileCommand extends FileServerMessage {

	/**
	 * The file to be allocated
	 */
	String relativePath = null;	
	
	/**
	 * The length to allocate
	 */
	long fileSize = 0;


	public AllocateFileCommand(int msg_id) {	
		super(ALLOCATE_FILE, msg_id);
	}
	
	
	/**
	 * Chains to the one-argument constructor so the ALLOCATE_FILE type and message id are set
	 * before the fields.
	 */
	public AllocateFileCommand(int msg_id, String relativePath, long fileSize) {
		this(msg_id);
		this.relativePath = relativePath;
		this.fileSize = fileSize;
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.putShort((short) this.relativePath.length());
		byte[] relativePath_b = this.relativePath.getBytes(Charset.forName("US-ASCII"));
		out.put(relativePath_b);
		out.putLong(fileSize);
	}

	@Override
	protected int getPayloadLength() {
		// Two bytes for the length prefix, one per path character, eight for the size; a path
		// "a/b.txt" gives 2 + 7 + 8 = 17.
		return 2 + relativePath.length() + 8;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		// getShort is signed, so a prefix above 32767 reads as negative and is rejected by the
		// check below.
		int relativePath_l = in.getShort();
		// Rejects a length the buffer cannot supply before the array is allocated, raising the
		// same exception a short read would.
		if (relativePath_l < 0 || relativePath_l > in.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] relativePath_b = new byte[relativePath_l];
		in.get(relativePath_b);
		relativePath = new String(relativePath_b, Charset.forName("US-ASCII"));
		fileSize = in.getLong();
	}

	
	public String getRelativePath() {
		return relativePath;
	}


	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}


	public long getFileSize() {
		return fileSize;
	}


	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}


	@Override
	public String toString() {
		return super.toString() + "\n" + "FilePath: " + this.relativePath + " Length to allocate: " + this.fileSize;
	}
}
