package app.resources;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/** The layouts of the session screen, under the names the session layout code uses. */
public final class LayoutIds {
	public static final int toolbar = R.layout.session_toolbar;
	/** The tablet toolbar: the same buttons in the same layout. */
	public static final int toolbarTablet = R.layout.session_toolbar;
	public static final int viewportOverlay = R.layout.session_viewport_overlay;
	public static final int blinkOverlay = R.layout.session_blink_overlay;
	public static final int patternOverlay = R.layout.session_pattern_overlay;
	public static final int extendedKeyboard = R.layout.extended_keyboard;
	public static final int statusBar = R.layout.session_status_bar;

	private LayoutIds() {
	}
}
