/*
 * Exception whose constructor hands FileException the CANNOT_CREATE_DIRECTORIES code, with no
 * message text.
 */
package es.cyrirex.it.pervasive.aptel2014.fileException;

public class CannotCreateDirectoriesFileException extends FileException {

	public CannotCreateDirectoriesFileException(String dirs) {
		super(FileException.CANNOT_CREATE_DIRECTORIES);
	}

}
