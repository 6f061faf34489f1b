/*
 * Checked exception declared by Message.write; WriteFileChunkMessage raises it when no chunk
 * buffer was set.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions;

public final class NotConfiguredException extends Exception {
	public NotConfiguredException() {
		super();
	}

	public NotConfiguredException(String info) {
		super(info);
	}
}
