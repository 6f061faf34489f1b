/*
 * Base checked exception for file errors that holds an integer code next to the optional message.
 * Each subclass passes one of the constants below, which are offsets 0 to 5 from
 * NOT_ENOUGTH_SPACE.
 */
package es.cyrirex.it.pervasive.aptel2014.fileException;

public class FileException extends Exception {
	private static final long serialVersionUID = 5173833983012764818L;


	/**
	 * Package-private, so subclasses and other classes in this package read it directly.
	 */
	int code;

	public FileException(String s, int c) {
		super(s);
		code = c;
	}
	
	public FileException(int c) {
		code = c;
	}

	public final static int NOT_ENOUGTH_SPACE          = 0;
	public final static int ALLOCATION_ERROR           = NOT_ENOUGTH_SPACE+1;
	public final static int CHUNK_OVERLAPPING          = NOT_ENOUGTH_SPACE+2; 
	public final static int NOT_ENOUGTH_INFORMATION    = NOT_ENOUGTH_SPACE+3; 
	public final static int CANNOT_CREATE_DIRECTORIES  = NOT_ENOUGTH_SPACE+4;
	public final static int CANNOT_READ_MORE_THAN_REQUESTED	= NOT_ENOUGTH_SPACE+5;

}
