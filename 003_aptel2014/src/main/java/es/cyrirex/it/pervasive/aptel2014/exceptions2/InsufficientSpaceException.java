package es.cyrirex.it.pervasive.aptel2014.exceptions2;

/**
 * Raised when storage reports less free space than the file needs.
 */
public final class InsufficientSpaceException extends TransferException {

	/**
     * Creates a new instance of <code>InsufficientSpaceException</code >
     * without detail message.
     */
    public InsufficientSpaceException() {
        super(0);
    }

}
