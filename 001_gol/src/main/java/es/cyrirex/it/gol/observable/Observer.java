/*
 * Callback contract; update receives the Observable that is sending the notification.
 */
package es.cyrirex.it.gol.observable;

public interface Observer {
	public void update(Observable o);
}
