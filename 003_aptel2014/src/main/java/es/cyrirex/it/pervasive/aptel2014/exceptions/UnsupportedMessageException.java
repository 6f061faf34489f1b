/*
 * Checked exception Message.parse throws for PING, PING_RESPONSE and every type code it does not
 * map.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions;

public final class UnsupportedMessageException extends Exception {
	public UnsupportedMessageException() {
		super();
	}

	public UnsupportedMessageException(String info) {
		super(info);
	}
}
