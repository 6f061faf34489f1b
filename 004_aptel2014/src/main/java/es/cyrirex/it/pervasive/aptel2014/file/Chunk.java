/*
 * Describes one inclusive byte range of a file with a write status, a progress offset and a cached
 * MD5 hex digest of the range's bytes. The digest is read from the file at fullPath or from a
 * caller's RandomAccessFile, and calculateHash always seeks to start and reads the whole range.
 */
package es.cyrirex.it.pervasive.aptel2014.file;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.codec.digest.DigestUtils;

public class Chunk {
	public enum ChunkStatus{ALLOCATED, ONWRITING, COMPLETED, AUX_DO_NOT_PROCESS}
	private String fullPath = null;
	private String digest = null;
	private long start;
	private long end;
	private long offset = 0;
	private ChunkStatus status;
	
	public Chunk(long start, long end, ChunkStatus status) {
		this.start = start;
		this.end = end;
		this.offset = 0;
		this.status = status;
	}
	
	/**
	 * Always recomputes and overwrites the cached value, even when one exists.
	 */
	public String getDigest(RandomAccessFile raf) {
		digest = calculateHash(raf);
		return digest;
	}
	
	/**
	 * Returns the cached digest when present, "" when no path is set, and on an IOException
	 * whatever was cached, which is null here.
	 */
	public String getDigest() {
		try {
			if (digest == null) {
				if (fullPath == null)
					return "";
				RandomAccessFile raf;
				raf = new RandomAccessFile(fullPath, "r");
				digest = calculateHash(raf);
				raf.close();
				return digest;
			} else 
				return digest;
		} catch (IOException e) {
			
			e.printStackTrace();
			return digest;
		}
	}

	public String calculateHash(RandomAccessFile raf) {
		byte content[] = null;
		try {
			raf.seek(start);
			// Reads end - start + 1 bytes, e.g. range [100,199] reads 100 bytes beginning at file
			// offset 100.
			content = new byte[(int) (end - start + 1)];
			raf.readFully(content);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}		
		return DigestUtils.md5Hex(content);
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public ChunkStatus getStatus() {
		return status;
	}

	public void setStatus(ChunkStatus status) {
		this.status = status;
	}

	/**
	 * @return the fullPath
	 */
	public String getFullPath() {
		return fullPath;
	}

	/**
	 * @param fullPath the fullPath to set
	 */
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	
	/**
	 * Bounds are inclusive, so [0,99] has length 100.
	 */
	public long getLength() {
		return getEnd() - getStart() + 1;
	}

	/**
	 * @param digest the digest to set
	 */
	public void setDigest(String digest) {
		this.digest = digest;
	}

}
