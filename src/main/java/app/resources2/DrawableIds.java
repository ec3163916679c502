/*
 * Drawable resource ids: two are fixed int values and one is taken from the generated R class.
 */
package app.resources2;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public final class DrawableIds {
	public static final int icon = 2131165342;

	public static final int iconSelected = 2131165343;

	public static final int dividerDrawable = R.drawable.usb_divider;
}
