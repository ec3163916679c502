package com.pelvaro.hdx.client.gui;

import android.view.View;

/**
 * Creates a view from a layout resource id; SecondPresentation uses it to inflate through the
 * presentation's own window context.
 */
public interface ViewFactory {
    View createView(int resid);
}
