package es.cyrirex.it.gol.iterator;

/**
 * Walks from the last index down to 0, so the most recently added element comes first.
 */
public class QueueIterator implements Iterator {
	
	public static int testLevel = 0;
	
	/** Coleccion sobre la que iterar. */
    private Aggregate aggregate = null;

    /** Indice del elemento actualmente seleccionado. */
    private int actual;
    
    public QueueIterator(Aggregate aggregate){
        this.aggregate = aggregate;
        actual = 0;
    }
    
    public void firstElement(){
        actual = aggregate.getSize() - 1;
    }
    
    public void lastElement(){
        actual = 0;
    }
    
    public void nextElement(){
        // No lower bound is checked here; hasMoreElements() turns false once this goes below 0.
        actual --;
    }
    
    public void previousElement(){
        actual ++;
    }
    
    public boolean hasMoreElements(){
        return (actual >= 0);
    }
    
    public Object currentElement(){
        return aggregate.getElement(actual);
    }
    
    public boolean isAtBegin(){
        return (actual == aggregate.getSize() - 1);
    }
    
    public boolean isAtEnd(){
        // True while the element at index 0 is current, before it has been passed.
        return (actual == 0);
    }
    
    /**
	 * Permite ajustar el test Level para este caso.
	 * 
	 * @param testLevel
	 *            valor a fijar
	 */
	public static void setTestLevel(int testLevel) {
		QueueIterator.testLevel = testLevel;
	}

}
