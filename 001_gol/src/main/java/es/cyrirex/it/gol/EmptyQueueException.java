package es.cyrirex.it.gol;

/**
 * Used when a queue is empty and contents are being requested
 */
public class EmptyQueueException extends RuntimeException {
}
