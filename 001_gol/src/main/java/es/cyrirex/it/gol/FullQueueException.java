package es.cyrirex.it.gol;

/** Thrown when trying to add values to full queue */
public class FullQueueException extends RuntimeException {
}
