/*
 * Checked exception declared, alongside FileServerMessageException, by serializeCommand and
 * serializePayload; all five constructors just forward their arguments to Exception.
 */
package es.cyrirex.it.pervasive.aptel2014.cmd.exception;

public class NoInputConfiguredException extends Exception {

	public NoInputConfiguredException() {
		super();
	}

	public NoInputConfiguredException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public NoInputConfiguredException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoInputConfiguredException(String message) {
		super(message);
	}

	public NoInputConfiguredException(Throwable cause) {
		super(cause);
	}

}
