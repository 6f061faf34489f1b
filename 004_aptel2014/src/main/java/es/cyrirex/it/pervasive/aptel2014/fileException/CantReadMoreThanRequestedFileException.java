/*
 * Exception that sets the CANNOT_READ_MORE_THAN_REQUESTED code on FileException; its constructor
 * sets no message.
 */
package es.cyrirex.it.pervasive.aptel2014.fileException;

public class CantReadMoreThanRequestedFileException extends FileException {

	public CantReadMoreThanRequestedFileException(int size,long available) {
		super(FileException.CANNOT_READ_MORE_THAN_REQUESTED);
	}

}
