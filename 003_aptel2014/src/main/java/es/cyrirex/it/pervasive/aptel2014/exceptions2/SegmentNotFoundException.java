/*
 * Thrown when stored segments do not fully cover a requested range; code 3.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions2;

public final class SegmentNotFoundException extends TransferException {

	public SegmentNotFoundException() {
        super(3);
    }

}
