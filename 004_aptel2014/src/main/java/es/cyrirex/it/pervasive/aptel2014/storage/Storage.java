/*
 * Gives the client's IStorage calls a FileStore to work on, with each method forwarding to one
 * FileStore call. Chunk-based reads and writes first go through toSegment, so FileStore only ever
 * sees Segments. Path helpers resolve names against the store's root via fullPath and baseName.
 * Deletion goes around FileStore and removes the given path through commons-io.
 */
package es.cyrirex.it.pervasive.aptel2014.storage;

import es.cyrirex.it.pervasive.aptel2014.file.Chunk;
import es.cyrirex.it.pervasive.aptel2014.file.IStorage;
import es.cyrirex.it.pervasive.aptel2014.storage2.FileStore;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.io.FileUtils;

/**
 * The client's local storage: a FileStore seen through IStorage
 */
public class Storage extends FileStore implements IStorage {

	public Storage(String nativePath, long size) throws IOException {
		super(nativePath, size);
	}

	/**
	 * The segment takes the chunk's offset as its written count, along with its bounds and full
	 * path, and is marked AUX_DO_NOT_PROCESS.
	 */
	private static Segment toSegment(Chunk ch) {
		Segment s = new Segment(ch.getStart(), ch.getEnd(), SegmentStatus.AUX_DO_NOT_PROCESS);
		s.setFilePath(ch.getFullPath());
		s.setWritten(ch.getOffset());
		return s;
	}

	@Override
	public long allocateSpace(String filePath, long fileSize) throws IOException {
		return allocateFile(filePath, fileSize);
	}

	@Override
	public long writeSegment(Chunk ch, ByteBuffer toWrite) throws IOException {
		return writeChunk(toSegment(ch), toWrite);
	}

	@Override
	public long readSegment(Chunk ch, ByteBuffer toRead) throws IOException {
		return readChunk(toSegment(ch), toRead);
	}

	@Override
	public String getFullPath(String filePath) {
		return fullPath(filePath);
	}

	@Override
	public String getFileNameFromRelativeFilePath(String relativeFilePath) {
		return baseName(relativeFilePath);
	}

	@Override
	public String getFullPathDirsFromRelativeFilePath(String relativeFilePath) {
		// File.getParent returns null when the resolved path has no parent directory.
		return new File(fullPath(relativeFilePath)).getParent();
	}

	@Override
	public long getTotalSpace() {
		return getTotalSize();
	}

	@Override
	public void deleteStorage(String filePath) {
		// The string is used as given and is not resolved through fullPath.
		deleteStorage(new File(filePath));
	}

	@Override
	public void deleteStorage(File files) {
		// deleteQuietly also removes whole directories and never throws; its boolean result is
		// dropped here.
		FileUtils.deleteQuietly(files);
	}

	@Override
	public long allocateSpaceIfNotExist(String filePath, long fileSize) throws IOException {
		// FileStore's verifyFile does this work and supplies the returned value.
		return verifyFile(filePath, fileSize);
	}
}
