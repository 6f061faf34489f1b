/*
 * Thrown when a new segment range intersects a stored one; code 2.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions2;

public final class OverlapException extends TransferException {

	public OverlapException() {
        super(2);
    }

}
