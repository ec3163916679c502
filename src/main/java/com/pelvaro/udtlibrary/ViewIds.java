/*
 * Exposes three generated view resource IDs, including the status text view's, as constants.
 */
package com.pelvaro.udtlibrary;

public final class ViewIds {
	public static final int firstViewId = R.id.first_view;
	public static final int secondViewId = R.id.second_view;
	public static final int statusTextViewId = R.id.status_text_view;
}
