package event;

import com.pelvaro.hdx.client.ActionEvent;
import com.pelvaro.hdx.client.ActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The user cancelled the session's dialog: delivered, it tells each listener registered at that
 * point (the session stack among them) through actionPerformed.
 */
public class CancelEvent extends ActionEvent implements Runnable {
    private final List<ActionListener> listeners;

    public CancelEvent(List<ActionListener> listeners) {
        super(listeners);
        synchronized (listeners) {
            this.listeners = new ArrayList<ActionListener>(listeners);
        }
    }

    @Override
    public void run() {
        for (ActionListener listener : listeners) {
            listener.actionPerformed(this);
        }
    }
}
