/*
 * Tracks one file moved in pieces. The constructor checks free space and preallocates the file
 * through a SegmentStorage. Callers then claim byte ranges as Segments, stream bytes through
 * writeChunk or readChunk, and call commitSegment after writing. All these steps share one
 * SegmentList, sorted by start; commitSegment merges adjacent completed segments and marks the
 * file completed once a single segment spans the whole size.
 */
package es.cyrirex.it.pervasive.aptel2014.storage;

import es.cyrirex.it.pervasive.aptel2014.exceptions2.FileAllocationException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.InsufficientSpaceException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.OverlapException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.ReadException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.SegmentNotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

public class FileTransfer {

    private String fileName;
    private String filePath;
    private String fullPath;
    private long size;
    private SegmentList segments;
    private SegmentStorage storage;
    /**
     * Stays -1 until the constructor draws a random int; setToken can replace it.
     */
    private int token=-1;
    private FileState state;

    /**
     * Leaves segments and storage null, so on such an instance only the accessors work.
     */
    public FileTransfer () {
    }
    
    public FileTransfer(String name, String filePath, long fileSize, SegmentStorage s) 
            throws FileAllocationException, InsufficientSpaceException, IOException {
        state = FileState.FILE_OBJECT_INSTANTIATED;
        this.fileName = name;
        this.filePath = filePath;
        this.fullPath = s.fullPath(filePath);
        this.size = fileSize;
        this.storage = s;
        this.segments = new SegmentList();
        // Space is checked before anything is allocated: with 100 bytes free and fileSize 200,
        // InsufficientSpaceException is thrown and storage is left untouched.
        long freeSpace = s.getFreeSpace();
        if (freeSpace < fileSize) { throw new InsufficientSpaceException(); }
        // allocateFile must report exactly fileSize bytes; any other count, short or long, throws
        // FileAllocationException.
        long allocated = s.allocateFile(filePath, fileSize);
        if (allocated != fileSize) { throw new FileAllocationException(); }
        // The state passes CREATED and ALLOCATED in a row, so a successfully constructed transfer
        // ends up PENDING.
        state = FileState.FILE_OBJECT_CREATED;
        state = FileState.FILE_OBJECT_ALLOCATED;
        state = FileState.FILE_OBJECT_PENDING;
        this.token = (new Random()).nextInt();
    }
    
    
    /**
     * Adds the inclusive range [start, end] as an ALLOCATED segment and sets its full path, so its
     * hash can later be read lazily from disk. OverlapException from the list propagates.
     */
    public final Segment allocateSegment(long start, long end) throws OverlapException {
    	Segment c = segments.addSegment(start, end);
        if (c==null) System.err.println("writeSegmentInit chunk null");
        else c.setFilePath(this.fullPath);
        return c;
    }

    /**
     * Marks the segment ONWRITING before handing the write to storage, and returns the count
     * storage reports.
     */
    public final long writeChunk(Segment c, ByteBuffer buf) throws IOException {
        c.setStatus(SegmentStatus.ONWRITING);
        long written = storage.writeChunk(c, buf);
        if (c==null) System.err.println("writeSegment chunk null");
        return written;
    }

    public final void commitSegment(Segment c) {
        // A segment counts as done once written reaches its length; written is then reset to 0.
        // Only neighbours that are both COMPLETED get merged below.
        if (c.getWritten()>=c.getLength()) {
            
        	c.setStatus(SegmentStatus.COMPLETED);
            c.setWritten(0);
        }
        // Merge adjacent completed segments into a single one
        SegmentList list = segments;
        // Walks adjacent pairs. After a merge, i stays put, so the merged segment can also absorb
        // the one that follows; [0,9], [10,19] and [20,29], all COMPLETED, collapse into [0,29].
        int i = 0;
        while (i < list.segments.size() && i != list.segments.size() - 1) {
            Segment current = list.segments.get(i);
            Segment next = list.segments.get(i + 1);
            if (current.getStatus() == SegmentStatus.COMPLETED && next.getStatus() == SegmentStatus.COMPLETED) {
                // Only exactly contiguous ranges merge: [0,9] and [11,19] stay separate, and i
                // moves on.
                if (current.getEnd() + 1 == next.getStart()) {
                    // The merged segment has no file path, so its lazy content hash yields an
                    // empty string until a path is set.
                    Segment merged = new Segment(current.getStart(), next.getEnd(), SegmentStatus.COMPLETED);
                    // Inserting first leaves the merged segment at index i; the two old entries
                    // are then removed by reference.
                    list.segments.add(i, merged);
                    list.segments.remove(current);
                    list.segments.remove(next);
                    continue;
                }
                i++;
                continue;
            }
            i++;
        }
        // Any count other than one segment gives -1; with size 20, a single segment [0,19] (length
        // 20) completes the file.
        long length = list.segments.size() == 1 ? list.segments.get(0).getLength() : -1;
        if (length==this.size) {
            state = FileState.FILE_OBJECT_COMPLETED;
        }
        if (c==null) System.err.println("writeSegmentEnd chunk null");
    }

    /**
     * Returns a new ALLOCATED Segment for the range, not one from the list, after checking that
     * stored segments cover it. It carries the full path so reads can resolve the file.
     */
    public final Segment reserveSegment(long start, long end) throws SegmentNotFoundException {
    	Segment c = segments.checkRange(start, end);
        c.setFilePath(this.fullPath);
        return c;
    }

    /**
     * Delegates to storage and returns its count.
     */
    public final long readChunk(Segment c, ByteBuffer buf) throws ReadException, IOException {
        return storage.readChunk(c, buf);
    }
    /**
     * @return the fileName
     */
    public final String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the filePath
     */
    public final String getFilePath() {
        return filePath;
    }

    /**
     * @param filePath the filePath to set
     */
    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return the fullPath
     */
    public final String getFullPath() {
        return fullPath;
    }

    /**
     * @return the size
     */
    public final long getSize() {
        return size;
    }

    /**
     * @param fileSize the size to set
     */
    public final void setSize(long fileSize) {
        this.size = fileSize;
    }

    /**
     * @return the segments
     */
    public final SegmentList getSegments() {
        return segments;
    }

    /**
     * @return the token
     */
    public final int getToken() {
        return token;
    }

    /**
     * @param token the token to set
     */
    public final void setToken(int token) {
        this.token = token;
    }
}
