/*
 * Callback interface with a single no-argument ReadResponse notification.
 */
package mx.com.evvelor.mpospinpad;

public interface ReadListener {
    public void ReadResponse();
}
