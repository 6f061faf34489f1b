/*
 * Integration tests that run FileServer.main on a free port with SIZE bytes of storage, started
 * once for the whole class. Each test logs in on a fresh SocketChannel before it runs and closes
 * it afterwards. The server and its storage folder outlive each test, so tests use their own paths
 * and measure space relative to a stats call made first. Every exchange goes through request,
 * which writes one message and reads until MessageParser returns a whole reply with the same
 * msgId.
 */
package es.cyrirex.it.pervasive.aptel2014.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.cyrirex.it.pervasive.aptel2014.messages.AllocateFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.DeleteFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.ExitMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetFileChunksMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetFilesIdsMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.GetStorageDataMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.LoginMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.ReadFileChunkMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.WriteFileChunkMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkDataResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkInfoMessage;
import es.cyrirex.it.pervasive.aptel2014.messages2.ChunkListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileCreateResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileDeleteResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.ExitResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.FileListResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.LoginResponse;
import es.cyrirex.it.pervasive.aptel2014.messages2.StorageStatusResponse;
import es.cyrirex.it.pervasive.aptel2014.parsing.MessageParser;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;
import es.cyrirex.it.pervasive.aptel2014.storage.FileTransfer;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;
import es.cyrirex.it.pervasive.aptel2014.test.TestFileHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The server's jobs, reached the way a client reaches them: FileServer.main,
 * a socket and 003's own messages.
 */
public class FileServerTest {

	/**
	 * Passed as the server's second argument; the tests expect it back as the total storage.
	 */
	static final int SIZE = 100000;
	static int port;

	/**
	 * Bounds each test at 30 s, so a reply that never comes fails the test instead of hanging in
	 * request.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	SocketChannel client;

	@BeforeClass
	public static void startServer() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(() -> FileServer.main(new String[] { "" + port, "" + SIZE }));
		server.setDaemon(true);
		server.start();
		// Up to 100 tries, 100 ms apart; if the server never answers, this returns anyway and the
		// login in each test then fails.
		for (int i = 0; i < 100; i++) {
			try (SocketChannel probe = SocketChannel.open(new InetSocketAddress("127.0.0.1", port))) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	@Before
	public void login() throws Exception {
		client = SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
		assertTrue(((LoginResponse) request(client, new LoginMessage("ana", "pw", 1))).loggedIn);
	}

	@After
	public void close() throws Exception {
		client.close();
	}

	/** Sends a message and waits for the reply, null once the server closed the connection */
	static Message request(SocketChannel c, Message m) throws Exception {
		// One buffer serves first for sending and then, after clear, for the reply.
		ByteBuffer buf = ByteBuffer.allocate(300 * 1024);
		m.write(buf);
		buf.flip();
		// A channel write may send only part of the buffer, so it loops until all of it is sent.
		while (buf.hasRemaining()) {
			c.write(buf);
		}
		buf.clear();
		Message[] got = {};
		// Reads until the parser returns at least one whole message; a read of -1 means the server
		// closed the connection, so null is returned. Any message after the first is dropped.
		while (got.length == 0) {
			if (c.read(buf) < 0) {
				return null;
			}
			got = MessageParser.parseMessages(buf);
		}
		// A reply must carry the msgId of its request.
		assertEquals(m.msgId, got[0].msgId);
		return got[0];
	}

	int allocate(String path, long size) throws Exception {
		FileCreateResponse r = (FileCreateResponse) request(client, new AllocateFileMessage(2, path, size));
		assertTrue(r.getSuccess());
		return r.getFileId();
	}

	boolean write(int fileId, long start, String data) throws Exception {
		// Segment ends are inclusive: start 5 with "world" gives 5 to 9.
		WriteFileChunkMessage w = new WriteFileChunkMessage(fileId, new Segment(start, start + data.length() - 1, SegmentStatus.ALLOCATED), 3);
		w.setChunk(ByteBuffer.wrap(data.getBytes()));
		return ((ChunkInfoMessage) request(client, w)).getSuccess();
	}

	ChunkDataResponse read(int fileId, long start, long end) throws Exception {
		// The range is inclusive, so 3 to 6 asks for 4 bytes.
		return (ChunkDataResponse) request(client, new ReadFileChunkMessage(fileId, new Segment(start, end, SegmentStatus.ALLOCATED), 4));
	}

	StorageStatusResponse stats() throws Exception {
		return (StorageStatusResponse) request(client, new GetStorageDataMessage(5));
	}

	@Test
	public void servesSeveralClientsAndKeepsServingAfterOneLeaves() throws Exception {
		try (SocketChannel other = SocketChannel.open(new InetSocketAddress("127.0.0.1", port))) {
			assertTrue(((LoginResponse) request(other, new LoginMessage("bob", "pw", 6))).loggedIn);
			// Another client exits before this client's stats call, so the server must keep
			// serving the rest.
			assertTrue(request(other, new ExitMessage(7)) instanceof ExitResponse);
		}
		assertEquals(SIZE, stats().getTotal());
		try (SocketChannel third = SocketChannel.open(new InetSocketAddress("127.0.0.1", port))) {
			assertTrue(((LoginResponse) request(third, new LoginMessage("eve", "pw", 8))).loggedIn);
		}
	}

	@Test
	public void storageDataAddsUpAndAllocationTakesSpace() throws Exception {
		StorageStatusResponse before = stats();
		assertEquals(SIZE, before.getTotal());
		assertEquals(SIZE, before.getFree() + before.getUsed());
		allocate("stats/a.bin", 1000);
		StorageStatusResponse after = stats();
		// Relative to before, because earlier tests may already hold space.
		assertEquals(before.getFree() - 1000, after.getFree());
		assertEquals(before.getUsed() + 1000, after.getUsed());
	}

	@Test
	public void allocationOverTheFreeSpaceFails() throws Exception {
		// SIZE + 1 exceeds even an empty storage.
		FileCreateResponse r = (FileCreateResponse) request(client, new AllocateFileMessage(9, "big/b.bin", SIZE + 1));
		assertFalse(r.getSuccess());
	}

	@Test
	public void pathOutsideTheStorageFolderIsRefused() throws Exception {
		FileCreateResponse r = (FileCreateResponse) request(client, new AllocateFileMessage(15, "../../outside.txt", 10));
		assertFalse(r.getSuccess());
		// Under storagePath/data, the path ../../outside.txt would resolve to outside.txt in the
		// working directory, so that file must not appear.
		assertFalse(new File("outside.txt").exists());
	}

	@Test
	public void writtenChunkIsStoredAtItsOffsetAndReadBack() throws Exception {
		// A leading slash still lands under storagePath/data, giving storagePath/data/docs/w.txt.
		int id = allocate("/docs/w.txt", 10);
		// The second half is written first, so each chunk must land at its own offset, not simply
		// be appended.
		assertTrue(write(id, 5, "world"));
		assertTrue(write(id, 0, "hello"));
		byte[] onDisk = Files.readAllBytes(new File("storagePath/data/docs/w.txt").toPath());
		assertEquals("helloworld", new String(onDisk));
		// Bytes 3 to 6 of "helloworld" are l, o, w, o.
		ChunkDataResponse r = read(id, 3, 6);
		assertTrue(r.getWithData());
		assertArrayEquals("lowo".getBytes(), r.getData().array());
	}

	@Test
	public void overlappingWriteIsRefused() throws Exception {
		int id = allocate("overlap.txt", 10);
		assertTrue(write(id, 0, "hello"));
		// The range 4 to 5 shares byte 4 with the range 0 to 4 already written.
		assertFalse(write(id, 4, "xy"));
	}

	@Test
	public void chunkListMergesAdjacentRanges() throws Exception {
		int id = allocate("chunks.txt", 20);
		// The ranges 0 to 3 and 4 to 7 touch, so they merge into 0 to 7; 12 to 15 stays apart
		// after the gap 8 to 11.
		assertTrue(write(id, 0, "abcd"));
		assertTrue(write(id, 4, "efgh"));
		assertTrue(write(id, 12, "mnop"));
		ChunkListResponse r = (ChunkListResponse) request(client, new GetFileChunksMessage(id, 10));
		assertTrue(r.getSuccess());
		assertEquals(2, r.getChunks().size());
		assertEquals(0, r.getChunks().get(0).getStart());
		assertEquals(7, r.getChunks().get(0).getEnd());
		assertEquals(12, r.getChunks().get(1).getStart());
	}

	@Test
	public void fileListHasEveryAllocatedFile() throws Exception {
		int id = allocate("/list/one.txt", 7);
		FileListResponse r = (FileListResponse) request(client, new GetFilesIdsMessage(11));
		FileTransfer found = null;
		for (FileTransfer ft : r.getFiles()) {
			if (ft.getToken() == id) {
				found = ft;
			}
		}
		assertEquals("/list/one.txt", found.getFilePath());
		assertEquals("one.txt", found.getFileName());
		assertEquals(7, found.getSize());
	}

	@Test
	public void readOfUnwrittenRangeFailsAndServerKeepsAnswering() throws Exception {
		int id = allocate("unwritten.txt", 10);
		assertTrue(write(id, 0, "abc"));
		// Only bytes 0 to 2 are written, so a read reaching up to 6 returns no data.
		assertFalse(read(id, 2, 6).getWithData());
		assertFalse(read(id + 1, 0, 1).getWithData());
		// A stats reply after the failed reads shows that the server still answers.
		assertEquals(SIZE, stats().getTotal());
	}

	@Test
	public void deleteRemovesFileAndFreesItsSpace() throws Exception {
		long free = stats().getFree();
		int id = allocate("/del/gone.txt", 50);
		assertTrue(((FileDeleteResponse) request(client, new DeleteFileMessage(id, 12))).getSuccess());
		assertFalse(new File("storagePath/data/del/gone.txt").exists());
		// Freeing the 50 bytes must bring free space back to what it was before the allocation.
		assertEquals(free, stats().getFree());
		FileListResponse r = (FileListResponse) request(client, new GetFilesIdsMessage(13));
		for (FileTransfer ft : r.getFiles()) {
			assertFalse(ft.getToken() == id);
		}
	}

	@Test
	public void exitIsAnsweredThenTheConnectionCloses() throws Exception {
		assertTrue(request(client, new ExitMessage(14)) instanceof ExitResponse);
		// End of stream, -1, shows that the server closed its side after answering.
		assertEquals(-1, client.read(ByteBuffer.allocate(16)));
	}

	@Test
	public void testFileHandlerRunsToItsEnd() throws Exception {
		// stderr is captured so that anything TestFileHandler prints there, such as a stack trace,
		// fails the test.
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace));
		try {
			TestFileHandler.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("", trace.toString());
		// TestFileHandler leaves its file under storagePath/storage/myfiles.
		String text = new String(Files.readAllBytes(new File("storagePath/storage/myfiles/test.txt").toPath()));
		assertTrue(text.startsWith("A number of PC systems are used for the prototype devices."));
		assertTrue(text.endsWith("or the SRAM (Static RAM) of the board."));
	}
}
