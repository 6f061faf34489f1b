package es.cyrirex.it.gol;

/** Thrown when trying to add values to a full stack */
public class FullStackException extends RuntimeException {
}
