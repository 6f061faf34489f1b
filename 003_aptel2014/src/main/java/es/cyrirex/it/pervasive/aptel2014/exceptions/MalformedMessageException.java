/*
 * Checked exception that Message.parse and readPayload declare, with an optional detail message.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions;

public final class MalformedMessageException extends Exception {
	public MalformedMessageException() {
		super();
	}

	public MalformedMessageException(String info) {
		super(info);
	}
}
