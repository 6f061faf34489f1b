/*
 * Describes one inclusive byte range of a file, from start to end, with a transfer state, a
 * written-byte counter and a cached MD5 hex digest of the range. The digest comes from computeHash
 * with an open file, or lazily from getHash via the path.
 */
package es.cyrirex.it.pervasive.aptel2014.transfer;

import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.codec.digest.DigestUtils;

public class Chunk {

	private String path = null;		// path of the backing file
	private String hash = null;		// computed MD5 hash of the chunk's bytes
	private long                start   = 0; // N-th byte start in the file
	private long                end     = 0; // N-th byte end in the file
	private long                written = 0; // how many bytes are written so far
    private SegmentStatus state;


    public Chunk(final long s, final long e, final SegmentStatus state)
    {
        this.start = s;
        this.end = e;
        this.written = 0L;
        this.state = state;
    }

    public final String computeHash(RandomAccessFile f) {
		this.hash =  md5OfRange(f);
		return this.hash;
	}

	/**
	 * Returns the cached digest, an empty string when neither a digest nor a path is set, or null
	 * if reading the file fails.
	 */
	public final String getHash() {
		try {
			if (this.hash == null) {
				if (this.path == null) {
					return "";
				}
				RandomAccessFile file = new RandomAccessFile(this.path, "r");
				this.hash = md5OfRange(file);
				file.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this.hash;
	}

	/**
	 * Reads exactly end - start + 1 bytes from start, e.g. start 100, end 199 hashes 100 bytes; a
	 * file ending before end makes readFully throw, giving null.
	 */
	private String md5OfRange(RandomAccessFile f) {
		byte[] b = null;
		try {
			f.seek(this.start);
			b = new byte[(int) (this.end - this.start + 1)];
			f.readFully(b);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
            return DigestUtils.md5Hex(b);
	}

	public final long getStart() {
		return start;
	}

	public final void setStart(long start) {
		this.start = start;
	}

	public final long getEnd() {
		return end;
	}

	public final void setEnd(long end) {
		this.end = end;
	}

	public final long getWritten() {
		return written;
	}

	public final void setWritten(long written) {
		this.written = written;
	}

	public final SegmentStatus getState() {
		return state;
	}

	public final void setState(SegmentStatus state) {
		this.state = state;
	}

    public final String getPath() {
        return this.path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * Both bounds count: start 0, end 99 gives 100.
     */
    public final long getLength() {
        return (this.end - this.start + 1);
    }


}
