/*
 * Storage backend contract through which AptelFile checks space, allocates a file and moves chunk
 * bytes.
 */
package es.cyrirex.it.pervasive.aptel2014.file;

import es.cyrirex.it.pervasive.aptel2014.fileException.CannotCreateDirectoriesFileException;
import es.cyrirex.it.pervasive.aptel2014.fileException.CantReadMoreThanRequestedFileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface IStorage {
	public long getFreeSpace();
	/**
	 * AptelFile treats a returned count different from fileSize as an allocation failure.
	 */
	public long allocateSpace(String filePath, long fileSize)
			throws CannotCreateDirectoriesFileException, FileNotFoundException,
			IOException;
	/**
	 * Receives chunks whose full path was set by AptelFile, and returns a count that AptelFile
	 * passes to its caller.
	 */
	public long writeSegment(Chunk ch, ByteBuffer toWrite) throws FileNotFoundException, IOException;
	public long readSegment(Chunk ch, ByteBuffer toRead) throws FileNotFoundException, IOException, CantReadMoreThanRequestedFileException;
	/**
	 * Called by the AptelFile constructor to turn the relative path into the path stored on every
	 * chunk.
	 */
	public String getFullPath(String filePath); 
	public boolean deleteFile(String filePath) throws FileNotFoundException;
	public String getFileNameFromRelativeFilePath(String relativeFilePath);
	public String getFullPathDirsFromRelativeFilePath(String relativeFilePath);
	public long getTotalSpace();
	public long getUsedSpace();
	void deleteStorage(String filePath);
	void deleteStorage(File files);
	public long allocateSpaceIfNotExist(String filePath, long fileSize) throws CannotCreateDirectoriesFileException, FileNotFoundException, IOException;
	
}
