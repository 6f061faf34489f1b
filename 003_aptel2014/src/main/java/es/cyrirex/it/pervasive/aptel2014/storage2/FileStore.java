package es.cyrirex.it.pervasive.aptel2014.storage2;

import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStorage;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.ReadException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.StorageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Keeps files under <working dir>/storagePath/<nativePath>/. Total, free and used space are
 * counters held in memory, starting from the size given, and are never compared with the real
 * disk.
 */
public class FileStore implements SegmentStorage
{
	/* *********************************** M E M B E R V A R I A B L E S **************************************** */

	private String basePath = "";
	private long totalSize;
	private long freeSpace;
	private long usedSpace;

	/* ************************************** C O N S T R U C T O R ************************************************* */

	/**
	 * Constructor for the object that represents the storage of the remote machine
	 * @param nativePath String for the path to the folder where the stored files will be placed
	 * @param size Indicates the available size in bytes (the user should provide it)
	 * @throws IOException if the working path cannot be resolved or the old files cannot be deleted
	 */
	public FileStore (String nativePath, long size) throws IOException
	{
		Logger logger = Logger.getLogger(FileStore.class.getName());
		File file = new File(".");
		String workingPath = file.getCanonicalPath();
		/* Convert the received path to an absolute address and create the folder with write permissions*/
		basePath = workingPath + File.separator + "storagePath" + File.separator;
		basePath = basePath + nativePath.replace('/', File.separatorChar) + File.separator;

		//delete old files before anything else
		File baseDir = new File(basePath);
		// Deletes the folder and everything in it on every start, which is why the counters below
		// start empty.
		FileUtils.deleteDirectory(baseDir);
		
		ensureDirectory(basePath);

		this.totalSize = size;
		this.freeSpace = this.totalSize;
		this.usedSpace = 0;
	}

	/* ********************************** P U B L I C M E T H O D S ************************************************* */

	@Override
	public final String fullPath (String path)
	{
		String fixedPath = path;
		if (!File.separator.equals("/"))
		{
			// Request paths use '/'. On other platforms it becomes the local separator before any
			// checks.
			fixedPath = fixedPath.replace('/', File.separatorChar);
		}
		if(fixedPath.startsWith(File.separator)) {
			// Only one leading separator is removed, so "/a/b" becomes "a/b" under basePath.
			fixedPath = fixedPath.substring(1);
		}
		// Paths that normalize outside basePath, such as "../x", are rejected with
		// StorageException.
		if (!Paths.get(basePath, fixedPath).normalize().startsWith(Paths.get(basePath))) {
			throw new StorageException();
		}
		return basePath + fixedPath;
	}

	@Override
	public final long getFreeSpace ()
	{
		return this.freeSpace;
	}

	/**
	 * Returns the total amount of storage available on the associated device
	 * @return long indicating the total amount of storage available on the associated device
	 */
	public final long getTotalSize ()
	{
		return this.totalSize;
	}

	/**
	 * Returns the amount of the total storage space that is actually in use
	 * @return long indicating the amount of the total storage space that is actually in use
	 */
	public final long getUsedSpace()
	{
		return this.usedSpace;
	}

	/* ********************************** P R I V A T E M E T H O D S ************************************* */

	/**
	 * Returns the path to the folder holding the file that can be retrieved by path.
	 * @param filePath the full path to the file
	 * @return a string representing the full path of the containing folder.
	 */
	private String parentPath (String filePath) {
		String realPath = this.fullPath(filePath);
		// The result of fullPath always contains a separator, because basePath ends with one, so
		// index is never -1.
		int index = realPath.lastIndexOf(File.separator);
		String parentPath = realPath.substring(0, index);
		return parentPath;
	}

	/**
	 * Returns the base name of the file - i.e. without its path. 
	 * @param filePath the full path to the file
	 * @return a string representing the base name of the file
	 */
	public final String baseName (String filePath) {
		String realPath = this.fullPath(filePath);
		int index = realPath.lastIndexOf(File.separator);
		String baseName = realPath.substring(index + 1);
		return baseName;
	}
	
	/**
	 * Ensures that a given directory exists
	 * @param newPath path for the directory intent to create
	 * @throws StorageException thrown if the creation of the directory fails
	 */
	private static void ensureDirectory(String newPath)
	{
		File newFile = new File(newPath);

		// If something other than a directory already exists at newPath, this neither creates it
		// nor fails. mkdirs() returning false throws StorageException.
		if (!newFile.exists()){
			boolean done = newFile.mkdirs();

			if (!done){
				throw new StorageException();
			}
		}
	}

	/**
	 * Opens a file on the local file system, with RW(mode "rw")
	 * @param parentPath A string for the parent path
	 * @param fileName A string for the file name
	 * @return A Java {@link RandomAccessFile} associated with the opened file on the local filesystem
	 * @throws FileNotFoundException If the file could not be opened
	 */
	private static RandomAccessFile openFile (String parentPath, String fileName)
			throws FileNotFoundException
	{
		//get a reference to the wherabouts of the file.
		File parent = new File(parentPath);
		File file = new File(parent, fileName);

		// open the file for reading and writing
		return new RandomAccessFile(file, "rw");
	}

	/* ********************************** P U B L I C I N T E R F A C E M E T H O D S ********************************* */

	@Override
	public final long verifyFile (String filePath, long assumedSize)
			throws IOException
	{
		// get the parent path, the file name, and ensure the container exists
		String parentPath = parentPath(filePath);
		String baseName = baseName(filePath);
		ensureDirectory(parentPath);
		
		//get a reference to the wherabouts of the file.
		File file = new File(parentPath + File.separator + baseName);
		// Creates and sizes the file only when it is missing. An existing file returns 0 and
		// leaves the counters unchanged. A directory at that path reaches openFile, and
		// RandomAccessFile throws FileNotFoundException for it.
		if (!file.exists() || file.isDirectory()) {
			RandomAccessFile data = openFile(parentPath, baseName);
			// setLength reserves the full size up front. The counters are charged assumedSize, not
			// the actual disk use.
			data.setLength(assumedSize);
			data.close();
			this.usedSpace += assumedSize;
			this.freeSpace -= assumedSize;
			return assumedSize;
		} else {
			return 0;
		}
	}

	@Override
	public final long allocateFile (String filePath, long finalSize)
			throws IOException
	{
		// get the parent path, the file name, and ensure the container exists
		String parentPath = parentPath(filePath);
		String baseName = baseName(filePath);
		ensureDirectory(parentPath);
		
		RandomAccessFile data = openFile(parentPath, baseName);
		// Sets the length and charges finalSize on every call, whether or not the file already
		// existed.
		data.setLength(finalSize);
		data.close();
		this.usedSpace += finalSize;
		this.freeSpace -= finalSize;
		return finalSize;
	}

	@Override
	public final long writeChunk (Segment segment, ByteBuffer chunk)
			throws IOException
	{
		// The segment's path is opened as given, not through fullPath, so it must already be a
		// full path.
		RandomAccessFile data = new RandomAccessFile(segment.getFilePath(), "rw");
		try {
			FileChannel target = data.getChannel();
			// Writing resumes after the bytes already written. Example: start 1000 with 200
			// written writes at offset 1200.
			target.position(segment.getStart() + segment.getWritten());
			long toWrite = chunk.remaining();
			
			// write chunk in file channel,
			while(chunk.hasRemaining()) {
				target.write(chunk);
			}

			// written grows by the bytes remaining in the chunk at entry, all of which the loop
			// above has written.
			segment.setWritten(segment.getWritten() + toWrite);
			return toWrite;
		} finally {
			data.close();
		}
	}

	@Override
	public final long readChunk (Segment segment, ByteBuffer buffer)
			throws ReadException, IOException
	{
		// The end is inclusive: start 0 and end 99 give 100 bytes.
		long lenToRead = segment.getEnd() - segment.getStart() + 1;
		long lenBuffer = buffer.capacity();


		// Only a buffer larger than the segment is rejected. A smaller one reads just its
		// capacity; capacity is compared, not remaining().
		if (lenBuffer > lenToRead){
			throw new ReadException();
		}

		RandomAccessFile data = new RandomAccessFile(segment.getFilePath(), "r");
		try {
			FileChannel target = data.getChannel();
			
			// Reading starts at start + written, the same offset a write would use next.
			target.position(segment.getStart() + segment.getWritten());
			
			long totalRead= 0;
			int read = 0;
			// Stops when the buffer is full or at end of file. Near the end of the file the count
			// returned can be less than the buffer size.
			do{
				read = target.read(buffer);
				if (read > 0) totalRead = totalRead + read;
			} while (read != -1 && buffer.hasRemaining());
			
			return totalRead;
		} finally {
			data.close();
		}
	}

	/**
	 * Deletes the target file, regardless of its size
	 * @param fileName path of the file to delete
	 * @return true if the file was deleted successfully, false otherwise
	 */
	public final boolean deleteFile (String fileName) throws FileNotFoundException
	{
		// The name is used as given, not through fullPath. FileServer passes the transfer's full
		// path.
		File file = new File(fileName);
		
		if (file.exists())
		{
			// The size is taken before deleting, and the counters are credited with the file's
			// current length.
			long size = file.length();
			boolean success = file.delete();
			if (success)
			{
				this.usedSpace = this.usedSpace - size;
				this.freeSpace = this.freeSpace + size;
			}
			return success;
		} else
		{
			return false;
		}
	}
}
