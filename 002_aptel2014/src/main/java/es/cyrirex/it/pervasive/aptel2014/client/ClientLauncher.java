/*
 * Runnable that creates the FileServerClient window and makes it visible, printing any exception
 * thrown meanwhile.
 */
package es.cyrirex.it.pervasive.aptel2014.client;

final class ClientLauncher implements Runnable {

    @Override
    public final void run() {
        try {
            FileServerClient view = new FileServerClient();
            view.frame.setVisible(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
