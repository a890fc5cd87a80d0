/*
 * Holds the listener that SessionEventTask's last kind hands an event to (an id and a payload).
 */
package app.events;

import java.io.Serializable;

public class ListenerHolder {
    public interface Listener {
        void onEvent(int id, Serializable payload);
    }

    public Listener listener;
}
