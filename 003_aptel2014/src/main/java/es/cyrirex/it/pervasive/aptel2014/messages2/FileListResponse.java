/*
 * Encodes and decodes the type-20 reply that lists files: an int length, an int count, then for
 * each file an int token, a long size, a short path length and the path bytes in US-ASCII with
 * backslashes turned into slashes. Received entries become new FileTransfer objects whose name is
 * the text after the last slash.
 */
package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.storage.FileTransfer;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public final class FileListResponse extends Message {
	
	private ArrayList<FileTransfer> files = new ArrayList<FileTransfer>();
	
	public FileListResponse(int msgid) {
		super((byte) 20,msgid);
	}
	
	public FileListResponse(ArrayList<FileTransfer> list, int msgid) {
		this(msgid);
		this.files = list;
	}

	@Override
	public void writePayload(ByteBuffer buff) {
		// the length and the number of files are written at the start once known
		ByteBuffer hlp  = buff.duplicate();
		// Leaves 8 bytes for the length and count, which the duplicate hlp fills in once the
		// entries are written.
		buff.position(buff.position()+8);
		int size = files.size();
		for(FileTransfer ft : files) {
			buff.putInt(ft.getToken());
			buff.putLong(ft.getSize());
			buff.putShort((short) ft.getFilePath().replace('\\', '/').length());
			buff.put(( ft.getFilePath().replace('\\', '/')).getBytes(Charset.forName("US-ASCII")));
		}
		// The length counts from the start of the payload, so it includes these 8 header bytes;
		// one file with path "a/b" gives 8 + 4 + 8 + 2 + 3 = 25, the same as payloadLength().
		hlp.putInt(buff.position()-hlp.position());
		hlp.putInt(size);
	}
	
	@Override
	protected int payloadLength() {
		int pd = 4 + 4;
		for(FileTransfer ft : files) {
			pd += 4 + (ft.getFilePath().replace('\\', '/').length()) + 8 + 2 ;
		}
		return pd;
	}
	
	@Override
	protected void readPayload(ByteBuffer payload) {
		// The list is refilled in place, so a list handed to the constructor is emptied here.
		files.clear();
		payload.getInt();
		FileTransfer file;
		int size = payload.getInt();
		while(size > 0) {
			int id = payload.getInt();
			long fileSize = payload.getLong();
			short pathLength = payload.getShort();
			byte[] pathBytes = new byte[pathLength];
			payload.get(pathBytes);
			String path = new String(pathBytes,Charset.forName("US-ASCII"));
			file = new FileTransfer();
			file.setToken(id);
			file.setSize(fileSize);
			file.setFileName(path.substring(path.lastIndexOf("/") + 1));
			file.setFilePath(path);
			files.add(file);
			size--;
		}
	}

	public ArrayList<FileTransfer> getFiles() {
		return this.files;
	}

	@Override
	public String toString() {
		int files_nr= files.size();
		String hlp = " file list size: " + files_nr;
		for(FileTransfer ft : files) {
			hlp += "\n\t fileId: "+ ft.getToken() + " file name: " + ft.getFileName() +
				" relative path: " +  ft.getFilePath(); 
		}
		hlp=super.toString()+"\n"+hlp;
		return hlp;
	} 
}
