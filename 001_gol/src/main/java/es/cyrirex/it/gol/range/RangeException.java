package es.cyrirex.it.gol.range;

/**
 * Unchecked, so callers of getLowerLimit/getUpperLimit are not forced to catch it.
 */
public class RangeException extends RuntimeException
{
	/** Identificador para serializacion */
	static final long serialVersionUID = 2327549L;

	/** Constructor por defecto. */
	public RangeException()
	{
		super();
	}

	/**
	 * Constructor que recibe el mensaje.
	 * @param message el mensaje asociado la excepcion.
	 */
	public RangeException(String message)
	{
		super(message);
	}
}
