package input;

import android.view.KeyEvent;

/**
 * Sees the session view's key events before the IME does (ReceiverView.onKeyPreIme).
 */
public interface KeyEventHandler {
    boolean dispatchKeyEvent(KeyEvent event);
}
