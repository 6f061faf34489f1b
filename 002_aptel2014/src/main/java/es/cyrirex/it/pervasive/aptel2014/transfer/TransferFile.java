/*
 * Tracks one file being written into a Storage backend. The constructor checks space, allocates
 * the full size and leaves the file PENDING with a random token. Each write reserves a range with
 * createChunk, sends bytes with writeSegment, then calls mergeChunks, which marks the chunk
 * completed and fuses completed neighbours; one chunk spanning the whole size completes the file.
 */
package es.cyrirex.it.pervasive.aptel2014.transfer;

import es.cyrirex.it.pervasive.aptel2014.exceptions2.FileAllocationException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.InsufficientSpaceException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.OverlapException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.ReadException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.SegmentNotFoundException;
import es.cyrirex.it.pervasive.aptel2014.storage.FileState;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class TransferFile {

	private String name	= null;
	private String          path  = null;
	private String          fullPath  = null;
	private long                              size  = 0;
	private ChunkList					chunks;
	private Storage 			storage;
	private int                 token = -1;
	private FileState           status;

	public TransferFile() {
	}

	/**
	 * Fails if free space is below size, or unless allocateFile reports exactly size bytes;
	 * fullPath is resolved first so chunks can reopen the file for hashing.
	 */
	public TransferFile(String name, String path, long size, Storage storage) throws FileAllocationException, InsufficientSpaceException, IOException {
		this.name = name;
		this.path = path;
		this.fullPath = storage.fullPath(path);
		status = FileState.FILE_OBJECT_INSTANTIATED;
		this.size = size;
		this.storage = storage;
		this.chunks = new ChunkList();

		if(this.storage.getFreeSpace() < size) {
			throw new InsufficientSpaceException();
		}
		if(this.storage.allocateFile(path, size) != size) {
			throw new FileAllocationException();
		}
		status = FileState.FILE_OBJECT_CREATED;
		status = FileState.FILE_OBJECT_ALLOCATED;
		status = FileState.FILE_OBJECT_PENDING;
        this.token = new SecureRandom().nextInt();
	}

	/**
	 * A null result from the chunk list is logged and returned as is; otherwise the chunk gets the
	 * full path so getHash can read its bytes.
	 */
	public final Chunk createChunk(long start, long end) throws OverlapException {
		Chunk c = this.chunks.allocate(start, end);
            if (c == null) {
                System.err.println("writeSegmentInit chunk null");
            } else {
                c.setPath(this.fullPath);
            }
		return c;
	}

	/**
	 * The chunk is marked ONWRITING before the backend writes; the returned count is whatever
	 * writeChunk reports.
	 */
	public final long writeSegment(final Chunk c, final ByteBuffer dataSegment) {
		c.setState(SegmentStatus.ONWRITING);
		long l = storage.writeChunk(c, dataSegment);
		if( c == null) {
			System.err.println("writeSegment chunk null");
		}
		return l;
	}

	public final void mergeChunks(final Chunk c) {
		/* mark chunk as completed */
		if (c.getWritten() >= c.getLength()) {
            c.setState(SegmentStatus.COMPLETED);
            c.setWritten(0);
        }
		/* attempt chunk merge: join adjacent completed chunks */
        ChunkList list = this.chunks;
        int i = 0;
        // Equivalent to i < size - 1. After a merge i stays put, so the merged chunk meets its new
        // neighbour: [0-99 done][100-199 done][200-299 pending] becomes [0-199 done][200-299
        // pending]. Removal is by identity, as Chunk keeps Object equality.
        while (i < list.segments.size() && i != list.segments.size() - 1) {
            Chunk current = list.segments.get(i);
            Chunk next = list.segments.get(i + 1);
            if (current.getState() == SegmentStatus.COMPLETED && next.getState() == SegmentStatus.COMPLETED
                    && current.getEnd() + 1 == next.getStart()) {
                Chunk merged = new Chunk(current.getStart(), next.getEnd(), SegmentStatus.COMPLETED);
                list.segments.add(i, merged);
                list.segments.remove(current);
                list.segments.remove(next);
            } else {
                i++;
            }
        }

		/* if file has been completed, mark it as such */
        if ((list.segments.size() == 1 ? list.segments.get(0).getLength() : -1L) == this.size) {
            status = FileState.FILE_OBJECT_COMPLETED;
        }
		if(c == null) {
			System.err.println("writeSegmentEnd chunk null");
		}
	}

	/**
	 * Attaches the full path to the found chunk so its digest can be computed.
	 */
	public final Chunk openChunk(long start, long end) throws SegmentNotFoundException {
		Chunk c = this.chunks.find(start, end);
		c.setPath(this.fullPath);
		return c;
	}

	public final long readSegment(final Chunk c, final ByteBuffer buffer) throws ReadException, IOException {
		return storage.readChunk(c, buffer);
	}

	/* getter & setter */

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getFullPath() {
		return fullPath;
	}

	public final long getSize() {
		return size;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	public final ChunkList getChunks() {
		return chunks;
	}

	public final int getToken() {
		return token;
	}

	public final void setToken(int token) {
		this.token = token;
	}
}
