package es.cyrirex.it.pervasive.aptel2014.storage;

import java.util.Comparator;

public final class SegmentComparator implements Comparator {

    
	public SegmentComparator(SegmentList list){
		
	}
	@Override
    public final int compare(Object e1, Object e2) {
        Segment r1 = (Segment) e1;
        Segment r2 = (Segment) e2;
        if (r1.getStart() < r2.getStart()) {
            return -1;
        }
        if (r1.getStart() > r2.getStart()) {
            return 1;
        }
        return 0;
    }
}
