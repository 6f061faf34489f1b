/*
 * Exception for the NOT_ENOUGTH_SPACE code, with or without a detail message depending on which
 * constructor is used.
 */
package es.cyrirex.it.pervasive.aptel2014.fileException;

public class NotEnoughtSpaceFileException extends FileException {

	public NotEnoughtSpaceFileException(String s) {
		super(s, FileException.NOT_ENOUGTH_SPACE);
	}
	
	public NotEnoughtSpaceFileException() {
		super(FileException.NOT_ENOUGTH_SPACE);
	}

	private static final long serialVersionUID = -670277826908257027L;

}
