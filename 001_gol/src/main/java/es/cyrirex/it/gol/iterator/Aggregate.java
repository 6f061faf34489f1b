/*
 * Indexed collection contract that creates iterators, optionally chosen by a type string.
 */
package es.cyrirex.it.gol.iterator;

public interface Aggregate {
	
	public Iterator createIterator();
	public Iterator createIterator(String tipo);
	public int getSize();
	public Object getElement(int i);
	public void addElement(Object o);
	public void deleteElement(Object o);

}
