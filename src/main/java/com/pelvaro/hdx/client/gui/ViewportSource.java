package com.pelvaro.hdx.client.gui;

import eventlog.EventLogger;
import eventqueue.EventQueue;
import executor.TaskExecutor;
import throttle.Throttler;

/**
 * The session's event thread: input events, throttled size changes, channel writes and dialog
 * events all run on it in the order they come. Renderers of the session's frames are its
 * RenderTargets.
 */
public interface ViewportSource extends Throttler, EventQueue, TaskExecutor, EventLogger {

    /** Draws the session's frames onto a view or a second screen. */
    interface RenderTarget extends DisplayCanvas.SessionRenderer {
        void render();

        void render(int left, int top, int right, int bottom);

        void start();

        void stop();
    }
}
