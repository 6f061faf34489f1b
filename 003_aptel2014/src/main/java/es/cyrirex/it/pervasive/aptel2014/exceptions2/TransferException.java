/*
 * Unchecked base for the transfer errors; each subclass shown passes a fixed integer code.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions2;

public class TransferException extends RuntimeException {

    public TransferException (int code) {
    }
}
