package es.cyrirex.it.pervasive.aptel2014.exceptions2;

public class TransferException extends Exception {

    public TransferException (int code) {
    }
}
