/*
 * Backend contract used by TransferFile: free space, whole-file allocation by path and size, path
 * resolution, and moving a chunk's bytes to and from a buffer.
 */
package es.cyrirex.it.pervasive.aptel2014.transfer;

import es.cyrirex.it.pervasive.aptel2014.exceptions2.ReadException;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface Storage {
    long getFreeSpace();

    long allocateFile(String path, long size) throws IOException;

    long writeChunk(Chunk c, ByteBuffer data);

    long readChunk(Chunk c, ByteBuffer data) throws ReadException, IOException;

    String fullPath(String path);

    long verifyFile(String path, long size);
}
