package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;
import es.cyrirex.it.pervasive.aptel2014.exceptions.NotConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

/**
 * Reply of type 24 with a file id and chunk range, optionally followed by the chunk's bytes after
 * the 29-byte header.
 */
public final class ChunkDataResponse extends Message {
	
	private boolean withData = false;
	private ByteBuffer data = null;
	private int fileId;
	private Segment	chunk;

	/**
	 * Constructs the ChunkDataResponse
	 * @param withdata if this message will carry the bytes of the file
	 *  or not
	 * @param msgid integer value for the message id
	 * @param fileId integer value of the id of the file of this chunk
	 * @param chunk the chunk of the file
	 */
	public ChunkDataResponse(boolean withdata, int msgid, int fileId, Segment chunk) {
		this(msgid);
		this.withData = withdata;
        this.fileId = fileId;
        this.chunk = chunk;
	}
	
	/**
	 * Constructs the ChunkDataResponse
	 * @param msgid integer value for the message id
	 */
	public ChunkDataResponse(int msgid) {
		super((byte) 24,msgid);
	}
	
	/**
	 * Obtain the ByteBuffer holding the data from the file
	 * @return the data
	 */
	public ByteBuffer getData() {
		return data;
	}
	
	/**
	 * @param data the data to set
	 */
	public void setData(ByteBuffer data) {
		this.data = data;
	}
	
	@Override
	public void writePayload(ByteBuffer buff) {
	   // Layout is flag byte, file id, then start, end and length as longs; the reader treats only
	   // 1 as true.
	   buff.put(withData?(byte)1:(byte)0);
	   buff.putInt(fileId);
	   buff.putLong(chunk.getStart());//start
	   buff.putLong(chunk.getEnd());//end
	   buff.putLong(chunk.getLength());//length
	   if (withData) {
		 if (data == null) {
			 // sneakyThrow never returns; the throw keyword only satisfies the compiler while the
			 // checked exception escapes undeclared.
			 throw sneakyThrow(new NotConfiguredException("Configure first the bytebuffer "+
		   "from the file to fetch contents setFileIn method"));		 
		 }	   
		 // Copies from index 0 up to data's limit whatever data's position is; data's limit is
		 // untouched and it ends positioned at its limit.
		 ByteBuffer dp = data.duplicate();
		 dp.position(0);
		 dp.limit(data.limit());
	     buff.put(dp);
	     data.position(dp.position());	   	   
	   }		
	}
	
	@Override
	protected int payloadLength() {
		// Must match the bytes written, so with data the limit of data must equal the chunk
		// length, e.g. length 1000 gives 1029.
		return(int)(29 + (withData ? chunk.getLength():0));//1+4+8+8+8
	}
	
	@Override
	protected void readPayload(ByteBuffer payload) {
		withData = payload.get() == 1;
		fileId = payload.getInt();
		long s = payload.getLong();
		long e = payload.getLong();
		long l = payload.getLong();
		// The length field does not go into the segment; it only sizes the data copy.
		chunk = new Segment(s, e, SegmentStatus.AUX_DO_NOT_PROCESS);
		if (withData) {
		 data = ByteBuffer.allocate((int) l);
		 ByteBuffer dp = payload.duplicate();
		 // Caps the copy at l bytes so bytes after this payload stay unread.
		 dp.limit((int)(payload.position()+ l));
		 data.put(dp);
		 payload.position(dp.position());
		}	
	}

	public boolean getWithData() {
		return withData;
	}
	
	public int getFileId() {
		return fileId;
	}
	
	public Segment getChunk() {
		return chunk;
	}
	
	@Override
	public String toString() {
		return super.toString()+"\nFileId: "+ fileId+ " start byte: "+ chunk.getStart() +" end byte: "+chunk.getEnd()+ " length "+ chunk.getLength();
	}

	/** Throws the given exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
