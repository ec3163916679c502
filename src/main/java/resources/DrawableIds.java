package resources;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/** The drawables of the session screen, under the names the session layout code uses. */
public final class DrawableIds {
	public static final int magnifierFrame = R.drawable.magnifier_frame;
	public static final int magnifierFrameLarge = R.drawable.magnifier_frame_large;
	public static final int toolbarOn = R.drawable.session_toolbar_on;
	public static final int toolbarOff = R.drawable.session_toolbar_off;
	public static final int keyboardHide = R.drawable.keyboard_shown_icon;
	public static final int keyboardShow = R.drawable.keyboard_hidden_icon;

	private DrawableIds() {
	}
}
