/*
 * Checked exception with only the implicit no-argument constructor, so it carries no detail
 * message.
 */
package es.cyrirex.it.pervasive.aptel2014.exceptions;

public final class ProtocolException extends Exception {

}
