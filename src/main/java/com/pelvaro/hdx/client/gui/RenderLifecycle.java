/*
 * SessionRenderer that also supports pause, resume, destroy and layout requests.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.DisplayCanvas.SessionRenderer;

public interface RenderLifecycle extends SessionRenderer {
    void pause();
    void resume();
    void destroy();

    void requestLayout();
}
