package platform;

import android.content.Context;

/** Makes the clipboard that a session's clipboard channel uses, and lets it go at the end. */
public final class SystemClipboardFactory {
	private SystemClipboardFactory() {
	}

	public static SystemClipboard create(Context context) {
		return new SystemClipboard(context);
	}

	/** A null clipboard is ignored. */
	public static void release(SystemClipboard clipboard) {
		if (clipboard != null) {
			clipboard.release();
		}
	}
}
