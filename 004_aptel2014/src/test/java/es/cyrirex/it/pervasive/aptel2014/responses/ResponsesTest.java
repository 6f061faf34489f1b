/*
 * Checks that each client-side response class decodes the bytes written by its matching server
 * message from messages2. parse writes one message into a buffer and runs
 * CommandParser.parseCommand. It then asserts that exactly one message came back, with the same
 * message id, and that the buffer was left empty. Each test casts the result to the expected
 * response type and compares its fields. One test splits two frames mid-header to check that the
 * leftover bytes are kept for the next call.
 */
package es.cyrirex.it.pervasive.aptel2014.responses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;
import es.cyrirex.it.pervasive.aptel2014.file.AptelFile;
import es.cyrirex.it.pervasive.aptel2014.file.Chunk;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkDataResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkInfoMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileCreateResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileDeleteResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.StorageStatusResponse;
import es.cyrirex.it.pervasive.aptel2014.process.CommandParser;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;
import es.cyrirex.it.pervasive.aptel2014.storage.FileTransfer;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each response parses what the server's matching message writes.
 */
public class ResponsesTest {

	static FileServerMessage parse(Message written) throws Exception {
		// 1024 bytes holds any single message built in these tests.
		ByteBuffer in = ByteBuffer.allocate(1024);
		written.write(in);
		// The buffer is handed over still in write mode, with its position at the end of the
		// frame, just as the split-frame test does after its puts.
		FileServerMessage[] parsed = CommandParser.parseCommand(in);
		assertEquals(1, parsed.length);
		assertEquals(written.msgId, parsed[0].msg_id);
		// Position 0 means the parser consumed the whole frame and left nothing pending.
		assertEquals(0, in.position());
		return parsed[0];
	}

	/**
	 * Bounds are inclusive: segment(3, 6) covers 4 bytes, matching the 4-byte payload in the read
	 * test.
	 */
	static Segment segment(long start, long end) {
		return new Segment(start, end, SegmentStatus.COMPLETED);
	}

	@Test
	public void sessionResponses() throws Exception {
		// LoginResponse exists in both packages. The imported one is the server's message, and the
		// fully qualified one is the client's response.
		assertTrue(((es.cyrirex.it.pervasive.aptel2014.responses.LoginResponse) parse(new LoginResponse(true, 1))).loggedIn);
		assertFalse(((es.cyrirex.it.pervasive.aptel2014.responses.LoginResponse) parse(new LoginResponse(false, 2))).loggedIn);
		// The unqualified ExitResponse is this package's response class.
		assertTrue(parse(new es.cyrirex.it.pervasive.aptel2014.messages2.ExitResponse(3)) instanceof ExitResponse);
	}

	@Test
	public void headerCutShortAfterAWholeFrameIsKeptForTheNextRead() throws Exception {
		ByteBuffer frames = ByteBuffer.allocate(128);
		new LoginResponse(true, 1).write(frames);
		// first is the login frame's byte length.
		int first = frames.position();
		new StorageStatusResponse(100, 60, 40, 2).write(frames);
		byte[] bytes = Arrays.copyOf(frames.array(), frames.position());

		ByteBuffer in = ByteBuffer.allocate(256);
		// Feeds the whole login frame plus only 3 bytes of the next frame's header. The parser
		// must return the login reply and hold those 3 bytes.
		in.put(bytes, 0, first + 3);
		FileServerMessage[] parsed = CommandParser.parseCommand(in);
		assertEquals(1, parsed.length);
		assertEquals(1, parsed[0].msg_id);
		// Appending the remaining bytes completes the storage frame, so the second call yields it.
		in.put(bytes, first + 3, bytes.length - first - 3);
		parsed = CommandParser.parseCommand(in);
		assertEquals(1, parsed.length);
		assertEquals(100, ((GetStorageDataResponse) parsed[0]).getTotalSpace());
	}

	@Test
	public void storageDataResponse() throws Exception {
		// The asserts below show the argument order: total 100, free 60, used 40, then message id
		// 4.
		GetStorageDataResponse r = (GetStorageDataResponse) parse(new StorageStatusResponse(100, 60, 40, 4));
		assertEquals(100, r.getTotalSpace());
		assertEquals(60, r.getFreeSpace());
		assertEquals(40, r.getUsedSpace());
	}

	@Test
	public void fileIdsResponse() throws Exception {
		ArrayList<FileTransfer> files = new ArrayList<FileTransfer>();
		for (String path : new String[] { "/a/one.txt", "two.bin" }) {
			FileTransfer ft = new FileTransfer();
			// Tokens become 7 and 8, and each size is the path's length, so "/a/one.txt" gives 10.
			ft.setToken(files.size() + 7);
			ft.setSize(path.length());
			ft.setFilePath(path);
			files.add(ft);
		}
		ArrayList<AptelFile> list = ((GetFileIdsResponse) parse(new FileListResponse(files, 5))).getList();
		assertEquals(2, list.size());
		assertEquals(7, list.get(0).getFileId());
		assertEquals(10, list.get(0).getFileSize());
		assertEquals("/a/one.txt", list.get(0).getFilePath());
		// The name is the part after the last slash, while "two.bin", which has no slash, stays
		// whole.
		assertEquals("one.txt", list.get(0).getFileName());
		assertEquals("two.bin", list.get(1).getFileName());
	}

	@Test
	public void fileChunksResponse() throws Exception {
		GetFileChunksResponse r = (GetFileChunksResponse) parse(
				new ChunkListResponse(true, 9, Arrays.asList(segment(0, 9), segment(20, 29)), 6));
		assertTrue(r.isSuccess());
		assertEquals(9, r.getFileId());
		assertEquals(2, r.getChunkList().size());
		assertEquals(20, r.getChunkList().get(1).getStart());
		assertEquals(29, r.getChunkList().get(1).getEnd());
	}

	@Test
	public void allocateAndDeleteResponses() throws Exception {
		// Here the message id comes first and the file id last, unlike FileDeleteResponse, which
		// takes success, file id, then message id.
		AllocateFileResponse created = (AllocateFileResponse) parse(new FileCreateResponse(7, true, 42));
		assertTrue(created.isSuccess());
		assertEquals(42, created.getFileId());
		assertFalse(((AllocateFileResponse) parse(new FileCreateResponse(8, false, -1))).isSuccess());
		assertTrue(((DeleteFileResponse) parse(new FileDeleteResponse(true, 42, 9))).isSuccess());
		assertFalse(((DeleteFileResponse) parse(new FileDeleteResponse(false, 42, 9))).isSuccess());
	}

	@Test
	public void writeChunkResponse() throws Exception {
		// Only start and end are checked, since parsing drops the length field.
		WriteFileChunkResponse r = (WriteFileChunkResponse) parse(new ChunkInfoMessage(true, 10, 42, segment(5, 14)));
		assertTrue(r.isSuccess());
		assertEquals(5, r.getChunk().getStart());
		assertEquals(14, r.getChunk().getEnd());
	}

	@Test
	public void readChunkResponseCarriesItsBytesLeftAfterThem() throws Exception {
		ChunkDataResponse written = new ChunkDataResponse(true, 11, 42, segment(3, 6));
		written.setData(ByteBuffer.wrap("data".getBytes()));
		ReadFileChunkResponse r = (ReadFileChunkResponse) parse(written);
		assertTrue(r.isSuccess());
		assertEquals(42, r.getFileId());
		Chunk c = r.getChunk();
		assertEquals(3, c.getStart());
		// Position 4 means the data was copied in without flipping. The array compare then shows
		// the backing array is exactly the chunk's 4 bytes.
		assertEquals(4, r.getFile_in().position());
		assertArrayEquals("data".getBytes(), r.getFile_in().array());

		// A failed reply carries no bytes, so no data buffer is made.
		ReadFileChunkResponse failed = (ReadFileChunkResponse) parse(new ChunkDataResponse(false, 12, -1, segment(3, 6)));
		assertFalse(failed.isSuccess());
		assertNull(failed.getFile_in());
	}
}
