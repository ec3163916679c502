/*
 * Shows one video stream as a TextureView laid over the activity's content view at a screen
 * rectangle. The view is built, moved, clipped, shown and removed in tasks posted to the main
 * thread, while renderFrame draws from the caller's thread. In SURFACE mode a decoder fills
 * mSurfaceTexture, in I420 mode each frame is converted and stretched over the view, and in BLACK
 * mode the view is painted black once its surface appears.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

/**
 * One overlay renderer: a TextureView added over the activity's content at the layout rectangle.
 * In SURFACE mode the decoder draws into its SurfaceTexture; in I420 mode frames are converted and
 * drawn; in BLACK mode the view is filled black.
 */
class TextureViewRenderer implements IVideoRenderer, TextureView.SurfaceTextureListener {
    enum Mode { SURFACE, I420, BLACK }

    private static final String TAG = "TextureViewRenderer";

    private final Activity mActivity;
    private final Mode mMode;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Exists only in SURFACE mode, where the view shows it and getSurfaceTexture hands it to the
     * decoder; null in the other modes.
     */
    private final SurfaceTexture mSurfaceTexture;
    /**
     * Null until the posted build task has added the view, and again after stopRendering; each
     * reader copies it to a local once before testing it.
     */
    private volatile TextureView mView;
    /**
     * Screen rectangle copied by setLayout; while it is still null the view takes the stream size
     * at the top left.
     */
    private volatile Rect mLayout;
    private volatile boolean mStopped;
    private int mFrameCount;
    private long mFpsWindowStart = System.currentTimeMillis();
    private volatile double mFps;

    TextureViewRenderer(Activity activity, int width, int height, Mode mode) {
        mActivity = activity;
        mMode = mode;
        mSurfaceTexture = mode == Mode.SURFACE ? new SurfaceTexture(false) : null;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setDefaultBufferSize(width, height);
        }
        // Views must be built on the main thread, so this runs later; a stopRendering that got
        // there first has already set mStopped, and no view is added.
        mUiHandler.post(() -> {
            if (mStopped) {
                return;
            }
            TextureView view = new TextureView(mActivity);
            if (mSurfaceTexture != null) {
                view.setSurfaceTexture(mSurfaceTexture);
            }
            view.setSurfaceTextureListener(this);
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            content.addView(view, layoutParams(mLayout != null ? mLayout : new Rect(0, 0, width, height)));
            mView = view;
        });
    }

    /**
     * Example: Rect(100, 50, 740, 410) gives a 640 by 360 view with left margin 100 and top margin
     * 50.
     */
    private static FrameLayout.LayoutParams layoutParams(Rect layout) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layout.width(), layout.height());
        params.leftMargin = layout.left;
        params.topMargin = layout.top;
        return params;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void setVideoParams(int width, int height) {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    @Override
    public void setLayout(Rect layout) {
        // Copied so the caller's Rect can change without moving the view; the task reads mLayout
        // when it runs, so the latest layout wins.
        mLayout = new Rect(layout);
        mUiHandler.post(() -> {
            TextureView view = mView;
            if (view != null) {
                view.setLayoutParams(layoutParams(mLayout));
            }
        });
    }

    /** Shows the part of the view covered by the visible rectangles (screen coordinates). */
    @Override
    public void setVisibleRects(Rect[] visibleRects) {
        mUiHandler.post(() -> {
            TextureView view = mView;
            Rect layout = mLayout;
            if (view == null) {
                return;
            }
            if (visibleRects == null || visibleRects.length == 0) {
                view.setVisibility(View.INVISIBLE);
                return;
            }
            // The clip is the bounds of all rects, moved into view coordinates: with the layout at
            // (100, 50), rects (120, 60, 200, 150) and (180, 100, 300, 200) give (20, 10, 200,
            // 150).
            Rect union = new Rect(visibleRects[0]);
            for (Rect rect : visibleRects) {
                union.union(rect);
            }
            if (layout != null) {
                union.offset(-layout.left, -layout.top);
            }
            view.setClipBounds(union);
            view.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void setVisible(boolean visible) {
        mUiHandler.post(() -> {
            TextureView view = mView;
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public double getRenderingFPS() {
        return mFps;
    }

    @Override
    public void renderFrame(I420Frame frame) {
        TextureView view = mView;
        if (view == null || mStopped) {
            return;
        }
        Bitmap bitmap = toBitmap(frame);
        Canvas canvas = view.lockCanvas();
        // Null while the surface is not available; the frame is then dropped and not counted.
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            view.unlockCanvasAndPost(canvas);
        }
        countFrame();
    }

    @Override
    public void requestRender() {
        mUiHandler.post(() -> {
            TextureView view = mView;
            if (view != null) {
                view.invalidate();
            }
        });
    }

    @Override
    public void stopRendering() {
        // Set on the calling thread at once, so renderFrame stops before the main thread removes
        // the view.
        mStopped = true;
        mUiHandler.post(() -> {
            TextureView view = mView;
            mView = null;
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mMode == Mode.BLACK) {
            TextureView view = mView != null ? mView : null;
            Canvas canvas = view != null ? view.lockCanvas() : null;
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                view.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /** The decoder's SurfaceTexture is released by its owner, not by the view. */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false keeps the view from releasing the decoder's SurfaceTexture; in the other
        // modes true lets the view release its own texture.
        return mSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        countFrame();
    }

    /**
     * Synchronized because renderFrame and onSurfaceTextureUpdated run on different threads.
     * Example: 31 frames after 1033 ms give 31 * 1000 / 1033, about 30.0, and a new window starts.
     */
    private synchronized void countFrame() {
        mFrameCount++;
        long now = System.currentTimeMillis();
        if (now - mFpsWindowStart >= 1000) {
            mFps = mFrameCount * 1000.0 / (now - mFpsWindowStart);
            mFrameCount = 0;
            mFpsWindowStart = now;
        }
    }

    /** BT.601 limited-range I420 to ARGB. */
    private static Bitmap toBitmap(I420Frame frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        ByteBuffer[] planes = frame.getYuvPlanes();
        int[] strides = frame.getYuvStrides();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Example: Y = 235 with U = V = 128 gives y = 219 and u = v = 0, so each channel
                // is (298 * 219 + 128) >> 8 = 255, white.
                int y = (planes[0].get(row * strides[0] + col) & 0xFF) - 16;
                // Chroma is at half resolution both ways, so one U and one V byte serve a 2 by 2
                // block: pixel row 5, column 3 reads chroma row 2, column 1.
                int u = (planes[1].get((row / 2) * strides[1] + col / 2) & 0xFF) - 128;
                int v = (planes[2].get((row / 2) * strides[2] + col / 2) & 0xFF) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                argb[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // The sums leave 0 to 255 for input outside the limited range: Y = 0 gives y = -16 and a
        // negative red.
        return value < 0 ? 0 : Math.min(255, value);
    }
}
