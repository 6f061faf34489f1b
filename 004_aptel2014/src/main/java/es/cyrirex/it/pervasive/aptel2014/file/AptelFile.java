/*
 * Models one file held in an IStorage, whose contents are tracked as byte-range chunks by an
 * AptelFileAvailability. The constructor checks free space, asks the storage to allocate the whole
 * size, and only then assigns a random id. Writing follows writeSegmentInit, writeSegment,
 * writeSegmentEnd: init registers a non-overlapping chunk and gives it the file's full path, the
 * storage does the I/O, and end marks the chunk done and merges neighbours to detect completion.
 * Reading uses readSegmentInit, which only succeeds when registered chunks cover the whole range,
 * then readSegment.
 */
package es.cyrirex.it.pervasive.aptel2014.file;

import es.cyrirex.it.pervasive.aptel2014.fileException.AllocationErrorFileException;
import es.cyrirex.it.pervasive.aptel2014.fileException.CannotCreateDirectoriesFileException;
import es.cyrirex.it.pervasive.aptel2014.fileException.CantReadMoreThanRequestedFileException;
import es.cyrirex.it.pervasive.aptel2014.fileException.ChunkOverlappingFileException;
import es.cyrirex.it.pervasive.aptel2014.fileException.NotEnoughInformationFileException;
import es.cyrirex.it.pervasive.aptel2014.fileException.NotEnoughtSpaceFileException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.logging.Logger;

public class AptelFile {
	/**
	 * Lifecycle used by the constructor; writeSegmentEnd sets COMPLETED once every byte is covered
	 * by a single finished chunk.
	 */
	enum FileStatus {FILE_OBJECT_INSTANTIATED, FILE_OBJECT_CREATED, FILE_OBJECT_ALLOCATED, FILE_OBJECT_PENDING, FILE_OBJECT_COMPLETED}; 
	public final byte FILE_OBJECT_INSTANTIATED = 1;
	public final byte FILE_OBJECT_CREATED = 1;
	public final byte FILE_OBJECT_ALLOCATED = 2;
	public final byte FILE_OBJECT_PENDING = 3;
	public final byte FILE_OBJECT_COMPLETED = 4;
	final Logger logger = Logger.getLogger(AptelFile.class.getName());
	String fileName;
	String filePath;
	String fullPath;
	long fileSize;
	AptelFileAvailability availability;
	long totalDownloaded;
	boolean privateFile;
	boolean lock;
	String creator;
	FileStatus status;
	IStorage iS;
	/**
	 * Stays -1 until the full constructor has allocated storage, so -1 marks an object built by
	 * the no-argument constructor or one not yet set.
	 */
	int fileId;
	
    /**
     * Leaves availability and iS null, so the segment methods need setAvailability and setiS to be
     * called first.
     */
    public AptelFile() {     
    	fileId = -1;
    }

	public AptelFile(String fileName, String filePath, long fileSize, IStorage iS) throws AllocationErrorFileException, IOException, NotEnoughtSpaceFileException, CannotCreateDirectoriesFileException {
		//
		//Store internal variables
		//
		fileId = -1;
		this.fileName = fileName;
		this.filePath = filePath;
		this.fullPath = iS.getFullPath(filePath); 
		status = FileStatus.FILE_OBJECT_INSTANTIATED;
		this.fileSize = fileSize;
		this.iS = iS;
		this.availability = new AptelFileAvailability();
		//
		//Check if there is enough space on storage
		//
		if (iS.getFreeSpace() < fileSize) {
			throw new NotEnoughtSpaceFileException();
		}
		//
		//Allocate space
		//
		if (iS.allocateSpace(this.filePath, this.fileSize) != fileSize) {
			throw new AllocationErrorFileException();
		} else {
			status = FileStatus.FILE_OBJECT_CREATED;
		}
		status = FileStatus.FILE_OBJECT_ALLOCATED;
		status = FileStatus.FILE_OBJECT_PENDING;
		// Reached only after allocation succeeded, so a thrown exception leaves no id.
		this.fileId = (new Random()).nextInt();
	}
	
	/**
	 * Bounds are inclusive; a range touching an existing chunk throws
	 * ChunkOverlappingFileException. The full path is stamped on the chunk so the storage and
	 * digest code can open the file.
	 */
	public Chunk writeSegmentInit(long start, long end) throws ChunkOverlappingFileException {
		Chunk ch;
		ch = availability.newChunk(start, end);
		if (ch == null)
			System.err.println("writeSegmentInit chunk null");
		else
			ch.setFullPath(fullPath);
		return ch;
	}
	
	public long writeSegment(Chunk ch, ByteBuffer toWrite) throws FileNotFoundException, IOException {
		// The chunk is flagged ONWRITING before the storage call, and the storage's returned count
		// is passed back unchanged.
		ch.setStatus(Chunk.ChunkStatus.ONWRITING);
		long res = iS.writeSegment(ch, toWrite);
		if (ch == null)
			System.err.println("writeSegment chunk null");
		return res;
	}
	
	public void writeSegmentEnd(Chunk ch) {
		// With inclusive bounds, a chunk [0,99] counts as finished once its offset reaches 98; the
		// offset is then reset to 0.
		if (ch.getOffset() >= ch.getEnd() - ch.getStart() - 1) {
			ch.setStatus(Chunk.ChunkStatus.COMPLETED);
			ch.setOffset(0);
		}
		// joinChunks returns -1 unless everything merged into one chunk, so the file completes
		// only when that chunk's length equals fileSize, e.g. completed [0,99] and [100,199] merge
		// to length 200.
		if (availability.joinChunks() == fileSize)
			status = FileStatus.FILE_OBJECT_COMPLETED;
		if (ch == null)
			System.err.println("writeSegmentEnd chunk null");
	}
	
	
	/**
	 * The returned chunk is a new ALLOCATED object for the requested range, not one taken from the
	 * availability list.
	 */
	public Chunk readSegmentInit(long start, long end) throws NotEnoughInformationFileException {
		Chunk ch;
		ch = availability.isAvailable(start, end); 
		ch.setFullPath(fullPath);
		return ch;
	}
	
	public long readSegment(Chunk ch, ByteBuffer readbuffer) throws FileNotFoundException, IOException, CantReadMoreThanRequestedFileException {
		return iS.readSegment(ch, readbuffer);
	}
	
	public void readSegmentEnd(Chunk ch) {
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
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

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public AptelFileAvailability getAvailability() {
		return availability;
	}

	public void setAvailability(AptelFileAvailability availability) {
		this.availability = availability;
	}

	public long getTotalDownloaded() {
		return totalDownloaded;
	}

	public void setTotalDownloaded(long totalDownloaded) {
		this.totalDownloaded = totalDownloaded;
	}

	public boolean isPrivateFile() {
		return privateFile;
	}

	public void setPrivateFile(boolean privateFile) {
		this.privateFile = privateFile;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public FileStatus getStatus() {
		return status;
	}

	public void setStatus(FileStatus status) {
		this.status = status;
	}

	public IStorage getiS() {
		return iS;
	}

	public void setiS(IStorage iS) {
		this.iS = iS;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

}
