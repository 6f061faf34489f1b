package es.cyrirex.it.pervasive.aptel2014.exceptions2;

/**
 * Raised when storage allocates fewer bytes than the requested file size.
 */
public final class FileAllocationException extends TransferException {

	/**
     * Creates a new instance of
     *
     * <code>FileAllocationException</code> without detail message.
     */
    public FileAllocationException() {
        super(1);
    }

}
