/*
 * Drives the magnifier's render target: the viewport flag decides whether the magnifier container
 * is shown, and redraws go to a renderer built on the magnifier image view. The container may only
 * be changed on the main thread, so render and stop post themselves to the container when called
 * from another thread. Partial redraws are dropped unless they reach the square of halfSize around
 * the cursor.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Looper;
import android.view.View;

import geometry.CursorPosition;

class MagnifiedRenderer implements ViewportSource.RenderTarget {
    final MagnifiedViewHolder holder;
    final View view;
    final int halfSize;

    private final DisplayCanvas.SessionRenderer delegate;
    private final CursorPosition cursorPoint = new CursorPosition();
    /**
     * Looked up once so render and stop can tell whether they are already on the UI thread.
     */
    private final Thread mainThread;

    MagnifiedRenderer(MagnifiedViewHolder holder, View view, int halfSize) {
        this.holder = holder;
        this.view = view;
        this.halfSize = halfSize;

        delegate = new RendererFactory(view);
        mainThread = Looper.getMainLooper().getThread();
    }

    @Override
    public void render() {
        if (Thread.currentThread() != mainThread) {
            // Returns right after posting; the posted call runs this same method again on the main
            // thread, where the check passes.
            holder.root.post(this::renderOnMainThread);
            return;
        }

        // visible only while flag 0x10000000 is set
        int visibility = holder.viewport.isSet(268435456) ?
                View.VISIBLE : View.GONE;

        if (holder.root.getVisibility() != visibility) {
            holder.root.setVisibility(visibility);
        }

        if (visibility == View.VISIBLE) {
            delegate.render();
        }
    }

    private void renderOnMainThread() {
        render();
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        if (Thread.currentThread() != mainThread) {
            holder.root.post(this::stopOnMainThread);
            return;
        }

        // Hides the container before stopping the delegate, so nothing stale stays on screen.
        holder.root.setVisibility(View.GONE);
        delegate.stop();
    }

    private void stopOnMainThread() {
        stop();
    }

    @Override
    public void render(int left, int top, int right, int bottom) {
        if (!holder.viewport.isSet(268435456)) {
            return;
        }

        holder.viewport.getCursor().fillCursorPosition(cursorPoint);
        int cursorX = cursorPoint.getX();
        int cursorY = cursorPoint.getY();

        // Inclusive bounds, so a rect that only touches the square's edge still counts; e.g.
        // cursor (100,100) and halfSize 50 give the square 50..150, and a rect spanning x
        // 140..200, y 0..60 overlaps it.
        boolean intersect = right >= cursorX - halfSize &&
                left <= cursorX + halfSize &&
                bottom >= cursorY - halfSize &&
                top <= cursorY + halfSize;

        if (intersect) {
            delegate.render(left, top, right, bottom);
        }
    }
}
