/*
 * Checked exception with only the implicit constructor, so it carries no message.
 */
package es.cyrirex.it.pervasive.aptel2014.cmd.exception;

public class NotEnoughInformationException extends Exception {

}
