package es.cyrirex.it.pervasive.aptel2014.exceptions2;

/**
 * Declared by segment reads when data cannot be read back from storage.
 */
public final class ReadException extends TransferException {

	/**
     * Creates a new instance of
     *
     * <code>ReadException</code> without detail message.
     */
    public ReadException() {
        super(5);
    }

}
