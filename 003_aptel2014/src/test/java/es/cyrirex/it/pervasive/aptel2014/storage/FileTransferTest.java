/*
 * Unit tests of the storage layer without a server. Each test gets a fresh FileStore with 100
 * bytes, and FileTransfer objects draw on its free space. They check that segments are inclusive
 * ranges that may not overlap, that adjacent completed segments merge, and that an allocation
 * beyond the free space is refused without changing it.
 */
package es.cyrirex.it.pervasive.aptel2014.storage;

import static org.junit.Assert.assertEquals;

import es.cyrirex.it.pervasive.aptel2014.exceptions2.InsufficientSpaceException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.OverlapException;
import es.cyrirex.it.pervasive.aptel2014.storage2.FileStore;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/**
 * The storage rules the server's jobs rest on.
 */
public class FileTransferTest {

	FileStore store;

	@Before
	public void newStore() throws Exception {
		// 100 bytes of space, rebuilt before every test so free space starts at 100.
		store = new FileStore("transferTest", 100);
	}

	@Test(expected = OverlapException.class)
	public void overlappingChunkIsRefused() {
		SegmentList list = new SegmentList();
		// Both ranges include byte 10, because segment ends are inclusive.
		list.addSegment(10, 19);
		list.addSegment(0, 10);
	}

	@Test
	public void adjacentCompletedChunksAreMerged() throws Exception {
		FileTransfer ft = new FileTransfer("f.txt", "f.txt", 30, store);
		// Writes 10 to 14, 0 to 4 and 25 to 29 out of order; 5 to 9 then fills the gap, so 0 to 14
		// becomes one segment and 25 to 29 stays separate.
		for (long start : new long[] { 10, 0, 25 }) {
			Segment s = ft.allocateSegment(start, start + 4);
			ft.writeChunk(s, ByteBuffer.wrap("12345".getBytes()));
			ft.commitSegment(s);
		}
		Segment s = ft.allocateSegment(5, 9);
		ft.writeChunk(s, ByteBuffer.wrap("abcde".getBytes()));
		ft.commitSegment(s);

		java.util.List completed = ft.getSegments().getByStatus(SegmentStatus.COMPLETED);
		assertEquals(2, completed.size());
		assertEquals(0, ((Segment) completed.get(0)).getStart());
		assertEquals(14, ((Segment) completed.get(0)).getEnd());
		assertEquals(25, ((Segment) completed.get(1)).getStart());
	}

	@Test
	public void chunkWrittenInPartsLandsAtItsOffsets() throws Exception {
		FileTransfer ft = new FileTransfer("p.txt", "p.txt", 6, store);
		Segment s = ft.allocateSegment(0, 5);
		// Capacity is 10 but the flip sets the limit to 3, so only 3 bytes are written; the next
		// write continues at offset 3.
		ByteBuffer part = ByteBuffer.allocate(10);
		part.put("abc".getBytes()).flip();
		assertEquals(3, ft.writeChunk(s, part));
		ft.writeChunk(s, ByteBuffer.wrap("def".getBytes()));
		ft.commitSegment(s);
		assertEquals(1, ft.getSegments().getByStatus(SegmentStatus.COMPLETED).size());
		assertEquals("abcdef", new String(Files.readAllBytes(Paths.get(ft.getFullPath()))));
	}

	@Test
	public void fileLargerThanTheFreeSpaceIsRefused() throws Exception {
		// Takes 60 of the 100 bytes.
		new FileTransfer("a.bin", "a.bin", 60, store);
		assertEquals(40, store.getFreeSpace());
		try {
			new FileTransfer("b.bin", "b.bin", 41, store);
			throw new AssertionError("allocated past the free space");
		} catch (InsufficientSpaceException expected) {
			assertEquals(40, store.getFreeSpace());
		}
	}
}
