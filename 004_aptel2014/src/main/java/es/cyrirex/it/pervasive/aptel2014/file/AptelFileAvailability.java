/*
 * Keeps the inclusive byte ranges of one file as Chunk objects, sorted by start each time one is
 * added. newChunk refuses ranges that share any byte with an existing chunk, isAvailable walks the
 * sorted list to decide whether a requested range is fully covered, and joinChunks merges
 * neighbouring completed chunks so a finished file collapses into one.
 */
package es.cyrirex.it.pervasive.aptel2014.file;

import es.cyrirex.it.pervasive.aptel2014.fileException.ChunkOverlappingFileException;
import es.cyrirex.it.pervasive.aptel2014.fileException.NotEnoughInformationFileException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AptelFileAvailability {

	public class ChunkComparator implements Comparator<Chunk> {
		@Override
		public int compare(Chunk c1, Chunk c2) {
			if (c1.getStart() < c2.getStart()) 
				return -1;
			if (c1.getStart() > c2.getStart()) 
				return 1;
			return 0;
		}
	}
	
	/**
	 * Returns the live list itself, so callers see and can change the stored chunks.
	 */
	public List<Chunk> getChunks() {
		return chunkList;
	}
	
	public List<Chunk> getChunksWithStatus(Chunk.ChunkStatus status) {
		List<Chunk> chunks = new ArrayList<>();
		// Matching chunks are copied into a fresh list while holding the list's monitor.
		synchronized (chunkList) {
			for (Chunk ch: chunkList) {
				if (ch.getStatus() == status)
					chunks.add(ch);
			}
			return chunks;
		}
	}

	List<Chunk> chunkList = new ArrayList<>();

	public AptelFileAvailability() {
	}
	
	private Chunk createChunk(long start, long end) {
		Chunk newChunk = new Chunk(start, end, Chunk.ChunkStatus.ALLOCATED);
		chunkList.add(newChunk);
		// Sorting by start keeps the order that isAvailable and joinChunks depend on.
		Collections.sort(chunkList, new ChunkComparator());
		return newChunk;
	}
	
	public Chunk newChunk(long start, long end) throws ChunkOverlappingFileException {
		Iterator<Chunk> it = chunkList.iterator();
		while (it.hasNext()) {
			Chunk chunk = it.next();
			// Example: with [0,99] stored, [99,150] is rejected because 0 <= 99 <= 99, while
			// [100,199] passes; with [200,299] stored, [100,200] is rejected because 200 <= 200.
			if (chunk.getStart() <= start) {
				if (start <= chunk.getEnd()) {
					throw new ChunkOverlappingFileException(start, end, chunk.getStart(), chunk.getEnd());
				}
			} else {
				if (chunk.getStart() <= end) {
					throw new ChunkOverlappingFileException(start, end, chunk.getStart(), chunk.getEnd());
				}
			}
		}
		return createChunk(start, end);		
	}
	
	/**
	 * Counts how many requested bytes from start onward lie in ch, e.g. ch [0,99] and request
	 * [50,149] give 50; it returns 0 when start is outside ch.
	 */
	private long isAvailableR(Chunk ch, long start, long end) {
		if (ch.getStart() <= start && start <= ch.getEnd()) {
			if (ch.getEnd() >= end) {
				//return within the buffer
				return (end - start + 1);
			} else {
				return (ch.getEnd() - start + 1);
			}
		}
		return 0;
	}
	
	public Chunk isAvailable(long start, long end) throws NotEnoughInformationFileException {        
		Chunk ch = new Chunk(start, end, Chunk.ChunkStatus.ALLOCATED); 
		long covered = 0;
		Iterator<Chunk> it = chunkList.iterator();
		while (it.hasNext()) {
			Chunk chunk = it.next();
			// Each match moves the search point forward by the bytes already covered, so
			// consecutive sorted chunks add up; chunk status is not checked.
			covered += isAvailableR(chunk, start + covered, end);
			if (covered == end - start + 1) {
				//Has found one single chunk or more that cover this file
				return ch;
			}				
		}
		throw new NotEnoughInformationFileException(start, end);
	}
	
	public long joinChunks() {
		int i = 0;
		// Stops at the second-to-last index so next always exists.
		while (i < chunkList.size() && i != chunkList.size() - 1) {
			Chunk current = chunkList.get(i);
			Chunk next = chunkList.get(i+1);
			if (current.getStatus() == Chunk.ChunkStatus.COMPLETED &&
					next.getStatus() == Chunk.ChunkStatus.COMPLETED) {
				if (current.getEnd() + 1 == next.getStart()) {
					Chunk ch = new Chunk(current.getStart(), next.getEnd(), Chunk.ChunkStatus.COMPLETED);
					// Inserting at i shifts current to i+1, so both originals are removed by
					// reference rather than by index, leaving the merged chunk at i to be compared
					// again.
					chunkList.add(i, ch);
					chunkList.remove(current);
					chunkList.remove(next);
				} else {
					i++;
				}
			} else
				i++;
		}
		// Only a single remaining chunk yields a length; two or more, or none, give -1.
		if (chunkList.size() == 1) {
			return chunkList.get(0).getLength();
		} else
			return -1;
	}
	
}
