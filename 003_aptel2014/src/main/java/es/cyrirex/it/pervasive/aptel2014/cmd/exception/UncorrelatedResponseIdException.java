/*
 * Checked exception with no state or behaviour of its own; each of its five constructors passes
 * its arguments unchanged to the matching Exception constructor.
 */
package es.cyrirex.it.pervasive.aptel2014.cmd.exception;

public class UncorrelatedResponseIdException extends Exception {

	public UncorrelatedResponseIdException() {
		super();
	}

	public UncorrelatedResponseIdException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public UncorrelatedResponseIdException(String message, Throwable cause) {
		super(message, cause);
	}

	public UncorrelatedResponseIdException(String message) {
		super(message);
	}

	public UncorrelatedResponseIdException(Throwable cause) {
		super(cause);
	}

}
