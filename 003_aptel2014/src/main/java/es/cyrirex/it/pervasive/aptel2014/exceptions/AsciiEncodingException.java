/*
 * Checked exception that LoginMessage raises when US-ASCII encoding of the credentials fails.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions;

public final class AsciiEncodingException extends Exception {
	public AsciiEncodingException() {
		super();
	}

	public AsciiEncodingException(String info) {
		super(info);
	}
}
