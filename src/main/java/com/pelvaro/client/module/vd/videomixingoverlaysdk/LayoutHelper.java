/*
 * Places a caller-supplied SurfaceView into an Activity's content as an overlay, then moves,
 * shows, hides or detaches it. Each operation posts its work through runOnUiThread, so callers may
 * be on any thread, and the work runs on the UI thread in the order it was posted. The constructor
 * adds the view centred at a fixed size. setLayout later switches it to top-left gravity with
 * margins, and stopRendering removes it from its parent.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Manage rendering and display of the surface view
 */
public class LayoutHelper {
    private final String TAG;
    private Activity mActivity;
    private SurfaceView mVideoSurface;

    public LayoutHelper(final String name,
                 final Activity activity,
                 SurfaceView videoSurface,
                 final int width,
                 final int height,
                 final boolean hide) {
        TAG = "LayoutHelper-" + name;
        mActivity = activity;
        mVideoSurface = videoSurface;
        final SurfaceView surfaceView = videoSurface;

        mActivity.runOnUiThread(() -> {
            // The cast requires the SurfaceView to implement SurfaceHolder.Callback itself.
            // Otherwise a ClassCastException is thrown on the UI thread.
            surfaceView.getHolder().addCallback((SurfaceHolder.Callback) surfaceView);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            surfaceView.setZOrderOnTop(true); // put the surface on top of the window

            // The FrameLayout.LayoutParams given here are what setLayout later reads back and
            // casts.
            activity.addContentView(surfaceView, params);
            surfaceView.bringToFront();
            // INVISIBLE, rather than GONE, keeps the view's layout size while it is hidden.
            if (hide) {
                surfaceView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setLayout(final Rect rc) {
        mActivity.runOnUiThread(() -> {
            // This cast works because the constructor's runnable attached the view with
            // FrameLayout.LayoutParams, and that runnable was posted earlier.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoSurface.getLayoutParams();

            final int x = rc.left;
            final int y = rc.top;
            // Top-left gravity makes the margins act as absolute x/y offsets. With centre gravity
            // from the constructor, they would not.
            params.gravity = Gravity.TOP | Gravity.START;
            params.leftMargin = x;
            params.topMargin = y;
            // Example: rc (10,20,110,80) gives margins 10,20 and a 100x60 size. abs keeps the size
            // positive if right or bottom is less than left or top.
            final int w = Math.abs(rc.right - x);
            final int h = Math.abs(rc.bottom - y);
            params.width = w;
            params.height = h;
            mVideoSurface.setLayoutParams(params);
        });
    }

    public void setVisible(final boolean isVisible) {
        mActivity.runOnUiThread(() -> {
            if (!isVisible) {
                mVideoSurface.setVisibility(View.INVISIBLE);
            } else {
                mVideoSurface.setVisibility(View.VISIBLE);
            }
        });
    }

    public void stopRendering() {
        mActivity.runOnUiThread(() -> {
            RTOPLogger.d(TAG, "cleaning up surface");
            // remove the surface view from its parent
            ((ViewGroup) mVideoSurface.getParent()).removeView(mVideoSurface);
        });
    }
}
