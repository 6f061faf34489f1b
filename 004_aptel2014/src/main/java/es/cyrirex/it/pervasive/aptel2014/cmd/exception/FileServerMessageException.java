/*
 * Checked exception that FileServerMessage.serializeCommand and the subclass serializePayload
 * methods declare; its five constructors hand their arguments straight to Exception.
 */
package es.cyrirex.it.pervasive.aptel2014.cmd.exception;

public class FileServerMessageException extends Exception {

	public FileServerMessageException() {
		super();
	}

	public FileServerMessageException(String message) {
		super(message);
	}

	public FileServerMessageException(Throwable cause) {
		super(cause);
	}

	public FileServerMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileServerMessageException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
