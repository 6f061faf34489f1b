package es.cyrirex.it.pervasive.aptel2014.exceptions2;

/**
 * Storage failure, identified by code 4 among the transfer error codes.
 */
public final class StorageException extends TransferException {

	/**
     * Creates a new instance of
     *
     * <code>StorageException</code> without detail message.
     */
    public StorageException() {
        super(4);
    }

}
