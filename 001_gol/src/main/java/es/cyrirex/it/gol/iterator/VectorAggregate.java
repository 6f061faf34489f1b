package es.cyrirex.it.gol.iterator;

import java.util.Vector;

/**
 * addElement is inherited from Vector, which satisfies the Aggregate contract.
 */
public class VectorAggregate extends Vector implements Aggregate{
	
	/** Identificador para serializacion */
	static final long serialVersionUID = 2327549L;
	
	public static int testLevel = 0;
	
	public Iterator createIterator() {
		return new ListIterator(this);
	}
	
	public Iterator createIterator(String tipo) {
		// "queue" selects the reverse cursor; any other value gives a ListIterator. A null type
		// throws NullPointerException.
		if (tipo.equals("queue"))
			return new QueueIterator(this);
		else
			return new ListIterator(this);
	}
	
	public int getSize() {
		return size();
	}
	
	public Object getElement(int i){
		return elementAt(i);
	}
	
	public void deleteElement(Object o){
		// Vector.removeElement removes only the first equal element.
		removeElement(o);
	}
	
	/**
	 * Permite ajustar el test Level para este caso.
	 * 
	 * @param testLevel
	 *            valor a fijar
	 */
	public static void setTestLevel(int testLevel) {
		VectorAggregate.testLevel = testLevel;
	}

}
