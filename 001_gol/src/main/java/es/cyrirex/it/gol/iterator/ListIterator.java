/*
 * Cursor that tracks an int position into an Aggregate and reads elements through getSize and
 * getElement.
 */
package es.cyrirex.it.gol.iterator;

public class ListIterator implements Iterator {
	
	public static int testLevel = 0;
	
	/** Coleccion sobre la que iterar. */
    private Aggregate aggregate = null;

    /** Indice del elemento actualmente seleccionado. */
    private int actual;
    
    public ListIterator(Aggregate aggregate){
        this.aggregate = aggregate;
        // Starts at -1, before the first element, so isAtBegin holds until the first move.
        actual = -1;
    }
    
    public void firstElement(){
        actual = 0;
    }
    
    public void lastElement(){
        actual = aggregate.getSize() - 1;
    }
    
    public void nextElement(){
        // Movement halts one past the last index: with size 3, actual stops at 3.
        if (!isAtEnd())
            actual ++;
    }
    
    public void previousElement(){
        if (!isAtBegin())
            actual --;
    }
    
    public boolean hasMoreElements(){
        // Stays true until nextElement moves past the last index.
        return (actual < aggregate.getSize());
    }
    
    public Object currentElement(){
        return aggregate.getElement(actual);
    }
    
    public boolean isAtBegin(){
        return (actual < 0);
    }
    
    public boolean isAtEnd(){
        return (actual > aggregate.getSize() - 1);
    }
    
    /**
	 * Permite ajustar el test Level para este caso.
	 * 
	 * @param testLevel
	 *            valor a fijar
	 */
	public static void setTestLevel(int testLevel) {
		ListIterator.testLevel = testLevel;
	}
}
