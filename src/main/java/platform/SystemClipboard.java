/*
 * Wraps the device clipboard service as plain text and passes its change events on to registered
 * listeners. The constructor registers this object with the service right away, so an instance
 * receives change callbacks from then until release detaches it and empties the listener list.
 */
package platform;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/** The device's clipboard as text, with listeners for its changes. */
public class SystemClipboard implements ClipboardManager.OnPrimaryClipChangedListener {
	private final ClipboardManager manager;
	/**
	 * Copy-on-write lets a listener add or remove listeners during onPrimaryClipChanged; the loop
	 * keeps iterating the list as it stood when it began.
	 */
	private final CopyOnWriteArrayList<ClipboardChangeListener> listeners = new CopyOnWriteArrayList<>();

	SystemClipboard(Context context) {
		manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		manager.addPrimaryClipChangedListener(this);
	}

	/** The clipboard's text, or null when it holds none. */
	public CharSequence getText() {
		ClipData clip = manager.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		return clip.getItemAt(0).getText();
	}

	/** Puts the text on the clipboard; null empties it. */
	public void setText(CharSequence text) {
		if (text == null) {
			manager.clearPrimaryClip();
		} else {
			manager.setPrimaryClip(ClipData.newPlainText(null, text));
		}
	}

	public void addChangeListener(ClipboardChangeListener listener) {
		// addIfAbsent keeps one entry per listener, so registering the same listener twice still
		// gives one callback per change.
		listeners.addIfAbsent(listener);
	}

	public void removeChangeListener(ClipboardChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onPrimaryClipChanged() {
		for (ClipboardChangeListener listener : listeners) {
			listener.onPrimaryClipChanged(this);
		}
	}

	void release() {
		manager.removePrimaryClipChangedListener(this);
		listeners.clear();
	}
}
