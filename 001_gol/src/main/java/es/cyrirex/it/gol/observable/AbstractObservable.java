package es.cyrirex.it.gol.observable;

import java.util.Vector;

/**
 * Keeps observers in insertion order and notifies them in that order.
 */
public abstract class AbstractObservable implements Observable
{
	public static int testLevel = 0;
	
	/** Conjunto de observers. */
	protected Vector aObservers = null;

	/**
	 * Pre: cierto.
	 * Post: Inicializa el conjunto de observers.
	 */
	protected AbstractObservable()
	{
		aObservers = new Vector();
	}

	/**
	 * Pre: o distinto de NULL 
	 * Post: Añade un observador al conjunto de observers.
	 */
	public void addObserver(Observer o)
	{
		// Duplicates are not checked, so the same observer added twice is notified twice.
		aObservers.addElement(o);
		// Keeps capacity equal to the number of observers.
		aObservers.trimToSize();
	}

	/**
	 * Pre: o distinto de NULL 
	 * Post: Elimina un observador del conjunto de observers.
	 */
	public void removeObserver(Observer o)
	{
		// Removes one occurrence per call; an observer that is not registered is ignored.
		aObservers.removeElement(o);
		aObservers.trimToSize();
	}

	/**
	 * Pre: cierto.
	 * Post: Para cada observador del conjunto, invoca update(Observable)
	 */
	public void notifyObservers()
	{
		// Puede (debe) implementarse utilizando cursores
		for (int i = 0; i < aObservers.size(); i++)
		{
			((Observer)aObservers.elementAt(i)).update(this);
		}
	}

	/**
	 * Permite ajustar el test Level para este caso.
	 * 
	 * @param testLevel
	 *            valor a fijar
	 */
	public static void setTestLevel(int testLevel) {
		AbstractObservable.testLevel = testLevel;
	}

}
