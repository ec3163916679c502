package platform;

/** Told when the device's clipboard gets new content. */
public interface ClipboardChangeListener {
	void onPrimaryClipChanged(SystemClipboard clipboard);
}
