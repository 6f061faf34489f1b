/*
 * Subject side of observer pattern: register, unregister and notify observers.
 */
package es.cyrirex.it.gol.observable;

public interface Observable {
public void addObserver(Observer o);
public void removeObserver(Observer o);
public void notifyObservers();
}
