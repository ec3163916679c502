package com.pelvaro.hdx.client.gui;

import android.view.View;

/**
 * Creates a view from a layout resource id; the second display's presentation uses it to inflate through the
 * presentation's own window context.
 */
public interface ViewFactory {
    View createView(int resid);
}
