/*
 * Checked exception offering an empty constructor and one taking a detail message.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions;

public final class ValidationException extends Exception {
	public ValidationException() {
		super();
	}

	public ValidationException(String info) {
		super(info);
	}
}
