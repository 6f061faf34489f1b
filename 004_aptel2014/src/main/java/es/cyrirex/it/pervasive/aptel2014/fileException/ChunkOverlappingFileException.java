/*
 * Exception that carries the CHUNK_OVERLAPPING code, built through FileException's code-only
 * constructor.
 */
package es.cyrirex.it.pervasive.aptel2014.fileException;

public class ChunkOverlappingFileException extends FileException {

	public ChunkOverlappingFileException(long start, long length, long cStart,
			long cLength) {
		super(FileException.CHUNK_OVERLAPPING);
	}

}
