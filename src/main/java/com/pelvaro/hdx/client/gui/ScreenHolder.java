/*
 * Pairs a session render target with the view group that hosts it.
 */
package com.pelvaro.hdx.client.gui;

import android.view.ViewGroup;

public interface ScreenHolder {
    ViewportSource.RenderTarget getRenderer();
    ViewGroup getContainer();
}
