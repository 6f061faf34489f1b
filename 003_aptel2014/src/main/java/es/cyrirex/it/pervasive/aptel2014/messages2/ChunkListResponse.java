/*
 * Encodes and decodes the type-21 reply that lists the chunks of one file: a success flag, the
 * file id, an inner length, the chunk count, then 24 bytes per chunk (start, end and length as
 * longs). payloadLength and writePayload must agree: 1+4+4+4 header bytes plus 24 per chunk.
 * Received chunks are rebuilt as Segments marked AUX_DO_NOT_PROCESS, and the list stays null when
 * the count is zero.
 */
package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;
import es.cyrirex.it.pervasive.aptel2014.exceptions.MalformedMessageException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.NotConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ChunkListResponse extends Message {

	
	private int fileId;
	private boolean success=false;
	/**
	 * Inner length as carried on the wire: the count int plus 24 bytes per chunk, not the full
	 * payload size.
	 */
	private int payloadLength=0;
	private List<Segment> chunks = null;

	public ChunkListResponse(int msgid) {
		super((byte) 21,msgid);
	}
	
	public ChunkListResponse(boolean success, int fileid, List<Segment> chunks, int msgid) {
		super((byte) 21,msgid);
		this.fileId = fileid;
		this.chunks = chunks;
		this.success = success;
	}
	
	@Override
	public void writePayload(ByteBuffer buff) {
		buff.put(success?(byte)1:(byte)0);
		buff.putInt(fileId);
		// Sending needs a chunk list; the flag and file id are already in the buffer when this
		// throws.
		if (chunks==null) {
			throw sneakyThrow(new NotConfiguredException("Configure first the chunklist from the file ")); 
		}
		int size = chunks.size();
		// For 3 chunks this is 4 + 72 = 76, while payloadLength() gives 13 + 72 = 85.
		payloadLength = 4 + (size * 24);
		buff.putInt(payloadLength);
		buff.putInt(size);
		for(Segment seg: chunks) {
			buff.putLong(seg.getStart());
			buff.putLong(seg.getEnd());
			buff.putLong(seg.getLength());
		}
	}
	
	@Override
	protected int payloadLength() {
		// -1 is returned when there is no chunk list to size.
		if (chunks==null) return -1;
		else return 13 + chunks.size() * 24; 
	}
	
	@Override
	protected void readPayload(ByteBuffer payload) throws MalformedMessageException {
		success = payload.get() == 1;
		fileId = payload.getInt();
		payloadLength = payload.getInt();
		int chk_nr = payload.getInt();
		if (chk_nr>0)  
		for (int i=0;i<chk_nr;i++) {
			// Each chunk needs 24 bytes; if fewer remain, the count claims more data than arrived,
			// so the message is rejected before any read can underflow.
			if (payload.remaining()<24) {
				throw new MalformedMessageException("Not enought information according to the number of chunks stated in the message");
			}
		 long ini = payload.getLong();
		 long end = payload.getLong();
		 payload.getLong(); // length is not kept
		 if (chunks == null) {
			 chunks = new ArrayList<Segment>();
		 }
		 chunks.add(new Segment(ini, end, SegmentStatus.AUX_DO_NOT_PROCESS));
		}
	}
		
	/**
	 * @return the fileId
	 */
	public int getFileId() {
		return fileId;
	}

	/**
	 * @return the success
	 */
	public boolean getSuccess() {
		return success;
	}

	/**
	 * @return the chunks
	 */
	public List<Segment> getChunks() {
		return chunks;
	}

	@Override
	public String toString() {
		String hlp = "";
		int chunk_nr = 0;
		if (chunks!=null) chunk_nr = chunks.size();
		hlp+= "success: "+success+" fileId: "+ fileId+ " chunk list size: "+ (chunk_nr*24) +" number of chunks: " + chunk_nr;
		if (chunks!=null) {
		 for(Segment seg:chunks) {
			hlp += "\n\t start: "+ seg.getStart() + " end: " + seg.getEnd() + " lenth: " + seg.getLength(); 
		 }
		}
		hlp=super.toString()+"\n"+hlp;
		return hlp;
	} 

	/** Throws the given exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
