/*
 * Orders Segments ascending by start offset alone; ends are ignored, so equal starts compare as 0.
 */
package es.cyrirex.it.pervasive.aptel2014.storage;

import java.util.Comparator;

public final class SegmentComparator implements Comparator<Segment> {

    
	public SegmentComparator(SegmentList list){
		
	}
	@Override
    public final int compare(Segment r1, Segment r2) {
        if (r1.getStart() < r2.getStart()) {
            return -1;
        }
        if (r1.getStart() > r2.getStart()) {
            return 1;
        }
        return 0;
    }
}
