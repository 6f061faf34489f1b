/*
 * Bidirectional cursor contract: move to either end or step, then read the current element.
 */
package es.cyrirex.it.gol.iterator;

public interface Iterator {
	
	public void firstElement();
	public void lastElement();
	public void nextElement();
	public void previousElement();
	public boolean hasMoreElements();
	public Object currentElement();
	public boolean isAtBegin();
	public boolean isAtEnd();
}
