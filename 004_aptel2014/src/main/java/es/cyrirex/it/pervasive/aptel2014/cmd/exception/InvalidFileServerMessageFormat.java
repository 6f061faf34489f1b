/*
 * Checked exception declared along the parsing path of FileServerMessage (getFileServerCommand,
 * processIncoming, processIncomingImpl); its constructors only forward their arguments to
 * Exception.
 */
package es.cyrirex.it.pervasive.aptel2014.cmd.exception;

public class InvalidFileServerMessageFormat extends Exception {

	public InvalidFileServerMessageFormat() {
		super();
	}

	public InvalidFileServerMessageFormat(String message) {
		super(message);
	}

	public InvalidFileServerMessageFormat(Throwable cause) {
		super(cause);
	}

	public InvalidFileServerMessageFormat(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidFileServerMessageFormat(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
