/*
 * Places a magnifier image centred on the cursor and builds its holder. Inflation creates
 * MagnifierImage through its XML constructor, which cannot take extra arguments, so create first
 * stores the session, size and radius in thread-locals and the constructor reads them. Because of
 * that, create must run on the same thread as the inflation, and before it. layout then moves
 * every visible child so that it sits centred on the current cursor position.
 */
package com.pelvaro.hdx.client.gui;

import cursor.CursorLocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

import display.DeviceUtils;
import render.RenderParams;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class MagnifiedView extends ViewLayoutListener {

    private final int halfSize;

    public MagnifiedView(CursorLocation cursorSource, int radius) {
        super(cursorSource);
        // Integer halving, so an odd radius loses a pixel: radius 101 gives 50.
        this.halfSize = radius / 2;
    }

    public static ScreenHolder create(
            ViewFactory viewFactory,
            MagnifiedView view,
            DisplayCanvas session,
            int cursorId,
            int radius,
            int bgColorId)
    {
        // These thread-locals must be set before the holder is built, because its constructor
        // inflates the layout that constructs MagnifierImage.
        MagnifierImage.pendingSource.set(session);
        // The cursor id is stored as the image's size value.
        MagnifierImage.pendingSize.set(cursorId);
        MagnifierImage.pendingRadius.set(radius);

        return new MagnifiedViewHolder(
                viewFactory, view, radius, session, bgColorId);
    }

    @Override
    public void layout(
            DelegatingView view,
            boolean changed,
            int l,
            int t,
            int r,
            int b)
    {
        // Reads the current cursor position from listener into tmpRect, then shifts the origin by
        // halfSize so a child of width radius is centred.
        listener.getPosition(tmpRect);

        int left = tmpRect.getX() - halfSize;
        int top = tmpRect.getY() - halfSize;

        int childCount = view.getChildCount();
        // Example: cursor (300,200) and radius 120 give halfSize 60, so the child is laid out at
        // (240,140)-(360,260); GONE children are skipped and keep their old bounds.
        for (int i = 0; i < childCount; ++i) {
            View child = view.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(left, top,
                        left + child.getMeasuredWidth(),
                        top + child.getMeasuredHeight());
            }
        }
    }

    @SuppressLint("AppCompatCustomView")
    public static class MagnifierImage extends ImageView {
        private static final ThreadLocal<DisplayCanvas> pendingSource =
                new ThreadLocal<>();
        private static final ThreadLocal<Integer> pendingSize =
                new ThreadLocal<>();
        private static final ThreadLocal<Integer> pendingRadius =
                new ThreadLocal<>();

        /**
         * Holds the values taken from the thread-locals at construction time.
         */
        private final DisplayCanvas source;
        private final RenderParams viewportProvider;
        private final int size;
        private final int radius;

        private RendererFactory.FrameLayer renderer;

        public MagnifierImage(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Without this, ImageView would skip onDraw, and the frame layer would never draw.
            setWillNotDraw(false);

            source = pendingSource.get();
            // Unboxing throws a NullPointerException if create did not set these thread-locals on
            // this thread first.
            size = pendingSize.get();
            radius = pendingRadius.get();

            DeviceUtils.disableHardwareLayer(this);

            // Gives the frame layer the session's current viewport each time it asks; any attempt
            // to set a new viewport is ignored.
            viewportProvider = new RenderParams() {

                @Override
                public ViewportInfo getViewportInfo() {
                    return source.getViewportInfo();
                }

                @Override
                public void setViewportInfo(ViewportInfo newDim) {
                    // ignored
                }
            };
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The layer is built once, so detaching and reattaching the view reuses it.
            if (renderer != null) {
                return;
            }

            Paint paint = new Paint(Paint.DITHER_FLAG);
            paint.setFilterBitmap(true);

            renderer = RendererFactory.createCursorOverlay(
                    source, paint, true, size, radius,
                    getResources().getColor(R.color.session_background));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and always asks for a square whose side is the
            // radius, which is what layout expects when it centres the image.
            setMeasuredDimension(radius, radius);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Depends on onAttachedToWindow having built the layer first.
            renderer.drawFrame(canvas, viewportProvider);
        }
    }
}
