/*
 * Tracks one chunk's client-side transfer state on top of the byte range, digest and status
 * inherited from Chunk: flags for sent, received, error and success, a sequence number and the
 * owning file id. Instances are built with status AUX_DO_NOT_PROCESS, copied with duplicate(), and
 * rendered as single text lines by the two toString variants.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

import es.cyrirex.it.pervasive.aptel2014.file.Chunk;

import java.io.RandomAccessFile;

/**
 * 
 * This is the representation of a chunk. It is not part of the protocol, but is
 * used to keep track of the transfer state of a chunk.
 * 
 *
 */
public class ChunkRepresentation extends Chunk {
	
	/**
	 * Position of this chunk in its file's sequence; toString(RandomAccessFile) prints it
	 * zero-padded to five digits.
	 */
	public int order = 0;
	public boolean sent = false;
	public boolean received = false;
	public boolean error = false;
	public boolean success = false;
	public int fileId;
	
	/**
	 * Copies the range and every flag into a new instance, narrowing start and end to int; the
	 * length passed is end-start+1, so a chunk from 0 to 1023 gives 1024.
	 */
	public ChunkRepresentation duplicate() {
		ChunkRepresentation res = new ChunkRepresentation(order, (int)getStart(),(int)getEnd(),(int)(getEnd()-getStart()+1),sent,received,error,success,fileId);
		res.setStatus(ChunkStatus.AUX_DO_NOT_PROCESS);
		return res;
	}

	public ChunkRepresentation() {
		super(0, 0, ChunkStatus.AUX_DO_NOT_PROCESS);
	}
	public ChunkRepresentation(int order, int start,int end, int bytesToAllocate, boolean sent, boolean received, boolean error,boolean success, int fileId) {
		super(start, end,ChunkStatus.AUX_DO_NOT_PROCESS);
		this.order = order;
		this.sent = sent;
		this.received = received;
		this.error = error;
		this.success = success;
		this.fileId = fileId;
	}
	
	@Override
	public String toString () {
		String res ;
		// Both markers can appear together; when neither flag is set, a single space takes their
		// place.
		res = (sent?"SENT>> ":"") + (received?"RCVD<< ":"") + (!sent && !received?" ":"");
		res += String.format("%010d",getStart()) + " : "  + String.format("%010d",getEnd()) +"  ("+getLength()+") " + " - ";
		// The path is shown only when there is no digest; the digest is still concatenated
		// afterwards, which Java renders as the text null.
		if (getDigest()==null && getFullPath()!=null) {
			res += getFullPath();
		}
		res += getDigest();
		// error takes precedence over success, and with neither set the chunk reads as Pending.
		res += (error?" ERROR ":(success?" OK ":" Pending"));
		return res;

	}
	
	public String toString (RandomAccessFile raf) {
		String res = "";
		res += String.format("%05d",order)+ " : " + String.format("%010d",getStart()) + " : "  + String.format("%010d",getEnd()) +"  ("+getLength()+") " + " - ";
		res += calculateHash (raf);
		return res;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}
	/**
	 * True when an error occurred. False when an error did not occurr :-)
	 * @return true when an error occurrred.
	 */
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

}
