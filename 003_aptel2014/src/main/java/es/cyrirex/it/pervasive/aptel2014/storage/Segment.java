package es.cyrirex.it.pervasive.aptel2014.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Inclusive byte range [start, end] of a file, with write progress and a cached content hash.
 */
public class Segment {

    private long start;
    private long end;
    private long written;
    private String filePath = null;
    private SegmentStatus status;
    /**
     * Hash (actual bytes) Hash of the original content
     */
    private String contentHash = null;

    public Segment (long s, long e, SegmentStatus status) {
        this.start = s;
        this.end = e;
        this.written = 0;
        this.status = status;
    }

    
    /**
     * Computes and stores the hash of the segment's bytes
     */
   
    public final String computeHash (RandomAccessFile r) {
        this.contentHash = hashContent(r);
        return this.contentHash;
    }

    /**
     * Hashes lazily on first call and caches it. Returns "" with no path, and null if reading
     * fails.
     */
    public final String getContentHash () {
        try {
            /**
             * Lazy Hash Method
             */
            if (this.contentHash == null) {
                if (this.filePath == null)
                    return "";
                RandomAccessFile r = new RandomAccessFile(filePath, "r");
                this.contentHash = hashContent(r);
                r.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return this.contentHash;
    }

    /**
     * MD5 hex of the segment's bytes. The range length must fit in an int-sized array.
     */
    private String hashContent (RandomAccessFile r) {
        byte[] c = null;
        try {
            r.seek(this.start);
            // Inclusive end, so 100-199 reads 100 bytes.
            int length = (int) (this.end - this.start + 1);
            c = new byte[length];
            r.readFully(c);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        String hash = DigestUtils.md5Hex(c);
        return hash;
    }

    /**
     * @return the start
     */
    public final long getStart () {
        return start;
    }

    /**
     * @param start the start to set
     */
    public final void setStart (long start) {
        this.start = start;
    }

    /**
     * @return the end
     */
    public final long getEnd () {
        return end;
    }

    /**
     * @param end the end to set
     */
    public final void setEnd (long end) {
        this.end = end;
    }

    /**
     * @return the written
     */
    public final long getWritten () {
        return written;
    }

    /**
     * @param written the written to set
     */
    public final void setWritten (long written) {
        this.written = written;
    }

    
    /**
     * @return the status
     */
    public final SegmentStatus getStatus () {
        return status;
    }

    /**
     * @param status the status to set
     */
    public final void setStatus (SegmentStatus status) {
        this.status = status;
    }

    /**
     * @return the filePath
     */
    public final String getFilePath () {
        return filePath;
    }

    /**
     * @param filePath the filePath to set
     */
    public final void setFilePath (String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return the length
     */
    public final long getLength () {
        // Inclusive bounds: 0-99 gives 100.
        return end - start + 1;
    }

   
   
}
