/*
 * Reply that lists the stored files. The payload starts with its own total length and the number
 * of files. Each file follows as an int id, a long size, a short path length and the path in
 * US-ASCII. Parsing skips the leading length, rebuilds each AptelFile, and takes its name as the
 * part of the path after the last ProtocolPathSeparator.
 */
package es.cyrirex.it.pervasive.aptel2014.responses;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.file.AptelFile;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class GetFileIdsResponse extends FileServerMessage {

	ArrayList<AptelFile> list = new ArrayList<AptelFile>();

	public GetFileIdsResponse(int msg_id) {
		super(GET_FILES_IDS_RESPONSE, msg_id);
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		// The first int is the whole payload length, including these two leading ints.
		out.putInt(getPayloadLength());
		out.putInt(list.size());
		for (AptelFile af : list) {
			out.putInt(af.getFileId());
			out.putLong(af.getFileSize());
			// The length comes from the String's length; it matches the byte count because
			// US-ASCII uses one byte per character.
			out.putShort((short) af.getFilePath().length());
			out.put(af.getFilePath().getBytes(Charset.forName("US-ASCII")));
		}
	}

	@Override
	protected int getPayloadLength() {
		// The length field and the count, then 14 bytes plus the path for each file; one
		// 7-character path gives 8 + 14 + 7 = 29.
		int length = 4 + 4;
		for (AptelFile af : list) {
			length += 4 + 8 + 2 + af.getFilePath().length();
		}
		return length;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		// skip the length of the list
		in.getInt();
		int files = in.getInt();
		for (int i = 0; i < files; i++) {
			AptelFile af = new AptelFile();
			af.setFileId(in.getInt());
			af.setFileSize(in.getLong());
			byte[] path_b = new byte[in.getShort()];
			in.get(path_b);
			String path = new String(path_b, Charset.forName("US-ASCII"));
			af.setFilePath(path);
			// If there is no separator, lastIndexOf gives -1 and the whole path becomes the name.
			af.setFileName(path.substring(path.lastIndexOf(ProtocolPathSeparator) + 1));
			list.add(af);
		}
	}

	public ArrayList<AptelFile> getList() {
		return list;
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + "file list size: " + list.size();
	}
}
