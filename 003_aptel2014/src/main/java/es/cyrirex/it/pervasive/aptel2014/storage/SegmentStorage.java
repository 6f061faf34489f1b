/*
 * Storage backend for FileTransfer: reports free space, preallocates a file and returns the bytes
 * allocated, moves a segment's bytes through a buffer, and resolves full paths.
 */
package es.cyrirex.it.pervasive.aptel2014.storage;

import es.cyrirex.it.pervasive.aptel2014.exceptions2.ReadException;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SegmentStorage {

    long getFreeSpace();

    long allocateFile(String filePath, long size) throws IOException;

    long writeChunk(Segment c, ByteBuffer buf) throws IOException;

    long readChunk(Segment c, ByteBuffer buf) throws ReadException, IOException;

    String fullPath(String filePath);

    long verifyFile(String filePath, long size) throws IOException;
}
