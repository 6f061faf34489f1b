/*
 * Keeps the allocated chunks of a file sorted by start, refuses a new chunk that overlaps a stored
 * one, and tells whether a range is fully covered by stored chunks. Ends are inclusive throughout.
 */
package es.cyrirex.it.pervasive.aptel2014.transfer;

import es.cyrirex.it.pervasive.aptel2014.exceptions2.OverlapException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.SegmentNotFoundException;
import es.cyrirex.it.pervasive.aptel2014.storage.SegmentStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The chunks of a TransferFile in the order of their start: storage.SegmentList on Chunk
 */
public class ChunkList {

	/**
	 * Re-sorted by start after each allocation; find depends on that order.
	 */
	List<Chunk> segments = new ArrayList<Chunk>();

	public final Chunk allocate(long start, long end) throws OverlapException {
		for (Chunk c : this.segments) {
			// If the stored chunk starts at or before the new one, they overlap when the new start
			// lies within it; otherwise when the stored start is at or before the new end. With
			// [0,99] stored, [100,199] passes and [50,150] throws.
			if (c.getStart() <= start ? start <= c.getEnd() : c.getStart() <= end) {
				throw new OverlapException();
			}
		}
		Chunk c = new Chunk(start, end, SegmentStatus.ALLOCATED);
		this.segments.add(c);
		this.segments.sort(Comparator.comparingLong(Chunk::getStart));
		return c;
	}

	/**
	 * Gives a new chunk spanning start to end rather than a stored one, or throws
	 * SegmentNotFoundException.
	 */
	public final Chunk find(long start, long end) throws SegmentNotFoundException {
		long found = 0;
		for (Chunk c : this.segments) {
			// real is the first byte not yet covered; a chunk counts only if it holds that byte,
			// so a gap stops the count. With [0,99] and [100,199], find(50,150) adds 50 then 51,
			// reaching the length 101.
			long real = start + found;
			if (c.getStart() <= real && real <= c.getEnd()) {
				found += Math.min(c.getEnd(), end) - real + 1;
			}
			if (found == end - start + 1) {
				return new Chunk(start, end, SegmentStatus.ALLOCATED);
			}
		}
		// Reached on an empty list or when the covered bytes never add up to the range length.
		throw new SegmentNotFoundException();
	}
}
