/*
 * Exception that carries the NOT_ENOUGTH_INFORMATION code through FileException's code-only
 * constructor.
 */
package es.cyrirex.it.pervasive.aptel2014.fileException;

public class NotEnoughInformationFileException extends FileException {

	public NotEnoughInformationFileException(long position, long lenght) {
		super(FileException.NOT_ENOUGTH_INFORMATION);
	}

}
