/*
 * Holds a file's segments, re-sorted by start after every insertion. addSegment rejects any range
 * that touches a stored segment. checkRange tests whether consecutive stored segments fully cover
 * a range. getByStatus filters the list by status. FileTransfer edits the package-private list
 * directly when merging.
 */
package es.cyrirex.it.pervasive.aptel2014.storage;

import es.cyrirex.it.pervasive.aptel2014.exceptions2.OverlapException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.SegmentNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SegmentList {

    
	 List<Segment> segments;
     
	 public  SegmentList () {
         this.segments = new ArrayList<>();
     }

	    
    
    public final List<Segment> getByStatus (SegmentStatus status) {
        List<Segment> new_segments = new ArrayList<>();
        // Locks on the list itself. The returned list is new but holds the same Segment objects.
        synchronized (segments) {
        
            for (Segment t : this.segments) {
                if (t.getStatus()==status)
                    new_segments.add(t);
            }
            return new_segments;
        }
    }

    
    public final Segment addSegment(long start, long end) throws OverlapException {
        // A stored segment starting at or before start overlaps if it reaches start; one starting
        // later overlaps if it begins at or before end. With [10,19] stored, both [15,25] and
        // [0,10] are rejected.
        for (Segment r : this.segments) {
            if (r.getStart() <= start) {
                if (start <= r.getEnd()) {
                    throw new OverlapException();
                }
            } else if (r.getStart() <= end) {
                throw new OverlapException();
            }
        }
        Segment c = new Segment(start, end, SegmentStatus.ALLOCATED);
        this.segments.add(c);
        Collections.sort(this.segments, new SegmentComparator(this));
        return c;
    }

    
    public final Segment checkRange (long start, long end) throws SegmentNotFoundException {
    	Segment r = new Segment(start, end, SegmentStatus.ALLOCATED);
        int found = 0;
        Iterator<Segment> it = this.segments.iterator();
        while (it.hasNext()) {
        	Segment c = it.next();
            // real is the next offset still uncovered, and each stored segment containing it adds
            // its share. For [5,14] over [0,9] and [10,19], that is 5 bytes, then 5 more; 10
            // matches the length, so it returns.
            long real = start + found;
            long checked = 0;
            if (c.getStart() <= real && real <= c.getEnd()) {
                if (c.getEnd() >= end)
                    checked = end - real + 1;
                else
                    checked = c.getEnd() - real + 1;
            }
            found += checked;
            if (found == end - start + 1)
                return r;
        }
        throw new SegmentNotFoundException();
    }
   
}
