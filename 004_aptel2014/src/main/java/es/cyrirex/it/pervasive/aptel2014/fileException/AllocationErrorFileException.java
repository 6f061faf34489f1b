/*
 * Exception that carries the ALLOCATION_ERROR code through FileException's code-only constructor.
 */
package es.cyrirex.it.pervasive.aptel2014.fileException;

public class AllocationErrorFileException extends FileException {

	public AllocationErrorFileException() {
		super(FileException.ALLOCATION_ERROR);
	}

}
