/*
 * Builds the layers that paint a remote session's frame buffer onto an Android canvas, and
 * schedules redraws of the hosting view. Each layer locks the render source, reads the front
 * buffer from its flip chain and calls flip in a finally block, so the flip still happens when
 * drawing returns early or throws. createRenderLayer stacks the layers: the base frame layer draws
 * the visible part of the session bitmap, an optional capture wrapper dumps new frames to files,
 * and an optional overlay outlines dirty rectangles on top. As a render target, the class turns
 * render requests into view invalidation, and the calling thread decides whether the request is
 * direct or posted.
 */
package com.pelvaro.hdx.client.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;

import java.nio.IntBuffer;
import java.util.List;

import geometry.CursorPosition;
import app.logging2.Logger2;
import render.RenderParams;

public class RendererFactory implements ViewportSource.RenderTarget {
    private final View view;
    /**
     * Main looper thread, captured once so render calls can tell whether they run on the UI thread
     * and may invalidate directly.
     */
    private final Thread uiThread;


    public RendererFactory(View view) {
        this.uiThread = Looper.getMainLooper().getThread();
        this.view = view;
    }

    /**
     * Magnifier layer: shows the session pixels around the cursor, scaled by the viewport zoom
     * times scaleFactor, inside a circle about radius canvas units across.
     */
    public static FrameLayer createCursorOverlay(final RenderSource source, final Paint paint, final boolean preMultiplied, final int scaleFactor, final int radius, final int accentColor) {
        return new FrameLayer() {
            private final Path circle = new Path();
            private final CursorPosition cursorPos = new CursorPosition();

            {
                // The circle fits a square of side radius-1 at the origin; for radius 101 it is
                // centred at (50,50) with radius 50. It is applied before the canvas is scaled, so
                // it clips in unscaled canvas units.
                float r = (radius - 1) / 2.f;
                circle.addCircle(r, r, r, Path.Direction.CCW);
            }

            @Override
            public boolean drawFrame(Canvas canvas, RenderParams params) {
                // Locking the source keeps the flip chain and its buffer steady while this frame
                // is read; every layer here takes the same lock.
                synchronized (source) {
                    RenderSource.FlipChain fc = source.getFlipChain();
                    IReadFrameBuffer frontBuffer = fc.readFrameBuffer(preMultiplied);

                    try {
                        final int[] colors = frontBuffer.getBasePixels();
                        final int width = frontBuffer.getWidth();
                        final int height = frontBuffer.getHeight();

                        // No pixels means no frame to show; returning false still flips the chain
                        // through the finally block.
                        if (colors == null)
                            return false;

                        ViewportInfo viewport = source.getViewport();

                        final float zoom = viewport.getZoomFactor() * scaleFactor;
                        source.getCursor().fillCursorPosition(cursorPos);

                        int cx = viewport.convertDisplayPointToViewport(cursorPos.getX(), ViewportInfo.Axis.HORIZONTAL);
                        int cy = viewport.convertDisplayPointToViewport(cursorPos.getY(), ViewportInfo.Axis.VERTICAL);

                        // Half the side of the source square in session pixels, rounded: radius
                        // 100 at zoom 2 gives hr 25, so a 50-pixel square scales back to 100
                        // canvas units.
                        int hr = (int) (radius / (2.f * zoom) + .5);
                        int x1 = cx - hr, x2 = cx + hr;
                        int y1 = cy - hr, y2 = cy + hr;

                        int ox = 0, oy = 0;
                        boolean clipped = false;

                        // Edges are clamped to the buffer. When the square runs off the left or
                        // top, ox and oy shift the drawing right or down by the cut amount so the
                        // cursor stays at the centre; cx 10 with hr 25 gives x1 -15, so ox becomes
                        // 15, x1 0 and x2 35.
                        if (x1 < 0) {
                            ox = 0 - x1;
                            x1 = 0;
                            clipped = true;

                            if (x2 < 0)
                                x2 = 0;
                        }

                        if (x2 > width) {
                            clipped = true;
                            x2 = width;

                            if (x1 > width)
                                x1 = width;
                        }

                        if (y1 < 0) {
                            oy = 0 - y1;
                            y1 = 0;
                            clipped = true;

                            if (y2 < 0)
                                y2 = 0;
                        }

                        if (y2 > height) {
                            clipped = true;
                            y2 = height;

                            if (y1 > height)
                                y1 = height;
                        }

                        canvas.clipPath(circle);
                        canvas.scale(zoom, zoom);

                        // When any edge was clamped, the part of the circle outside the session is
                        // filled with accentColor before the pixels are drawn over it.
                        if (clipped)
                            canvas.drawColor(accentColor);

                        // The offset is the index of the top-left clamped pixel, with the buffer
                        // width as stride; ox and oy are in scaled units because the scale was
                        // applied first.
                        drawBitmapSafely(canvas, colors, y1 * width + x1, width, ox, oy, x2 - x1, y2 - y1, false, paint);

                    } finally {
                        fc.flip();
                    }

                    return true;
                }
            }
        };
    }

    /**
     * Base layer: draws the part of the session bitmap under the canvas clip, widened by
     * borderSize, and tiles the copy when hardware acceleration limits texture size.
     */
    public static FrameLayer createFrameLayer(final RenderSource source, final Rect tempRect, final Paint paint, final int borderSize, final boolean hasHardwareAccel, final boolean premultiplied, final int maxTextureSizeHint) {
        return new FrameLayer() {
            private final int maxTextureSize;

            {
                // A positive hint wins; otherwise GL_MAX_TEXTURE_SIZE is queried, and a result of
                // 0 falls back to 2048.
                if (maxTextureSizeHint > 0) {
                    maxTextureSize = maxTextureSizeHint;
                } else {
                    IntBuffer max = IntBuffer.allocate(1);
                    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, max);
                    maxTextureSize = (max.get(0) == 0) ? 2048 : max.get(0);
                }
                LogHelper.logInfo(2L, "Max texture size: " + maxTextureSize);
                LogHelper.logInfo(2L, "Hardware Accelerated: " + hasHardwareAccel);
            }

            @Override
            public boolean drawFrame(Canvas canvas, RenderParams params) {
                synchronized (source) {
                    RenderSource.FlipChain fc = source.getFlipChain();
                    IReadFrameBuffer frontBuffer = fc.readFrameBuffer(premultiplied);

                    try {
                        final int[] colors = frontBuffer.getBasePixels();
                        final int bitmapWidth = frontBuffer.getWidth();
                        final int bitmapHeight = frontBuffer.getHeight();

                        if (colors == null)
                            return false;

                        ViewportInfo sessionViewport = source.getViewport();

                        final int sessionWidth = sessionViewport.getSessionSize().width();
                        final int sessionHeight = sessionViewport.getSessionSize().height();

                        // A buffer whose size differs from the session size is not drawn, so the
                        // offsets below can index it as sessionWidth by sessionHeight.
                        if (bitmapHeight != sessionHeight || bitmapWidth != sessionWidth)
                            return false;

                        // Bounds and zoom come from the params' viewport, while the size check
                        // above used the source's viewport.
                        ViewportInfo viewport = params.getViewportInfo();
                        ViewportInfo.ImmutableRect bounds = viewport.getViewportRect();
                        float zoom = viewport.getZoomFactor();

                        // An empty clip means there is nothing to repaint.
                        if (!canvas.getClipBounds(tempRect)) {
                            return false;
                        }

                        // From here the canvas draws in unzoomed session units, so the clip
                        // rectangle is divided by zoom: a clip left edge of 101 at zoom 2 gives
                        // left_f 51 after rounding.
                        canvas.scale(zoom, zoom);

                        int left = tempRect.left;
                        int top = tempRect.top;

                        // Clip bounds in unzoomed coordinates, rounded to whole pixels
                        float left_f = (int) (left / zoom + .5f);
                        float top_f = (int) (top / zoom + .5f);

                        int width = (int) ((tempRect.right - left) / zoom + .5f);
                        int height = (int) ((tempRect.bottom - top) / zoom + .5f);

                        // Extend the area by the border on each side, limited to the display view
                        left_f -= borderSize;

                        width += borderSize * 2;
                        // Moving left by the border can pass 0; the overshoot is taken off the
                        // width, so with left_f 0 and border 1 the area starts at 0 and its width
                        // comes to the clip width plus 1.
                        if (left_f < 0) {
                            width = (int) (width + left_f);
                            left_f = 0;
                        }

                        // The right edge is limited to the display view width, converted to
                        // unzoomed units the same way.
                        int availableWidth = (int) (viewport.getDisplayViewSize().x / zoom + .5f);
                        if (width + left_f > availableWidth) {
                            width = availableWidth - (int) left_f;
                        }

                        top_f -= borderSize;

                        height += borderSize * 2;
                        if (top_f < 0) {
                            height = (int) (height + top_f);
                            top_f = 0;
                        }

                        int availableHeight = (int) (viewport.getDisplayViewSize().y / zoom + .5f);
                        if (height + top_f > availableHeight) {
                            height = availableHeight - (int) top_f;
                        }

                        // Position of the area inside the session bitmap
                        int dx = (int) left_f + bounds.left;
                        // dx and dy map the canvas area to session-bitmap coordinates by adding
                        // the viewport origin.
                        int dy = (int) top_f + bounds.top;

                        // Clip the area to the session bitmap
                        if (dx < 0) {
                            // The part left of the bitmap is cut: the width shrinks and left_f
                            // moves right by the same amount, so source and destination stay
                            // aligned; the width is floored at 0.
                            width = width + dx;
                            left_f -= dx;
                            dx = 0;
                            if (width < 0)
                                width = 0;
                        }

                        // Right and bottom overruns are cut back to the bitmap edge in the same
                        // way, without moving the start.
                        if (dx + width > bitmapWidth) {
                            width = bitmapWidth - dx;
                            if (width < 0)
                                width = 0;
                        }

                        if (dy < 0) {
                            height = height + dy;
                            top_f -= dy;
                            dy = 0;
                            if (height < 0)
                                height = 0;
                        }

                        if (dy + height > bitmapHeight) {
                            height = bitmapHeight - dy;
                            if (height < 0)
                                height = 0;
                        }

                        // Index of the first source pixel
                        int offset = 0;

                        // The offset stays 0 for an empty area, and drawBitmapSafely skips that
                        // area anyway.
                        if (width != 0 && height != 0) {
                            offset = dy * bitmapWidth + dx;
                        }

                        // Draw in tiles when the area exceeds the maximum texture size
                        if (hasHardwareAccel && (width >= maxTextureSize || height >= maxTextureSize)) {

                            int x = 0;
                            int y = 0;

                            // Tiles go left to right along a row, each at most maxTextureSize on a
                            // side; when x reaches width, the next row starts draw_height lower.
                            // For width 3000, height 1000 and a limit of 2048, this draws
                            // 2048x1000 at x 0, then 952x1000 at x 2048, and then ends.
                            while (y < height) {
                                int draw_width = Math.min(width - x, maxTextureSize);
                                int draw_height = Math.min(height - y, maxTextureSize);

                                drawBitmapSafely(canvas, colors, offset + (y * bitmapWidth) + x, bitmapWidth, left_f + x, top_f + y, draw_width, draw_height, false, paint);

                                x += draw_width;
                                if (x == width) {
                                    y += draw_height;
                                    x = 0;
                                }
                            }
                        } else {
                            // A single copy is made when no hardware limit applies or the area
                            // fits.
                            drawBitmapSafely(canvas, colors, offset, bitmapWidth, left_f, top_f, width, height, false, paint);
                        }

                    } finally {
                        fc.flip();
                    }

                    return true;
                }
            }
        };
    }

    /**
     * Assembles the session layer from receiver settings: the base layer with a 1-pixel border and
     * a dithered, filtered paint, wrapped by the capture layer and then, when enabled, by the
     * dirty-rect overlay, which therefore draws last.
     */
    public static FrameLayer createRenderLayer(final RenderSource source, final boolean hasHardwareAccel, final boolean premultiplied) {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        FrameLayer layer = createFrameLayer(source, new Rect(), paint, 1, hasHardwareAccel, premultiplied, ReceiverConfigManager.getSettings().getMaxTextureSize());

        layer = withFrameCapture(layer, source, premultiplied, ReceiverConfigManager.getSettings().getDumpCurrentSessionImage());

        ReceiverConfigFile.DirtyRectsBehavior db = ReceiverConfigManager.getSettings().getNonGlDirtyRects();
        // Outlines are shown only when the outline setting is on and the non-GL dirty-rect
        // behaviour is neither IGNORE nor NONE.
        boolean showDirtyRects = ReceiverConfigManager.getSettings().getOutlineDirtyRects() && db != ReceiverConfigFile.DirtyRectsBehavior.IGNORE && db != ReceiverConfigFile.DirtyRectsBehavior.NONE;

        if (showDirtyRects)
            layer = createDirtyRectOverlay(layer, source, premultiplied);

        return layer;
    }

    /**
     * Draws a width by height block of colors starting at offset, with rows stride apart, at
     * (x,y). Zero-sized blocks are skipped, and exceptions are logged and swallowed, so a bad
     * block leaves that area undrawn instead of ending the frame.
     */
    private static void drawBitmapSafely(Canvas canvas, int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha, Paint paint) {
        if (width == 0 || height == 0)
            return;

        try {
            // Above N_MR1 the pixels are copied into a new opaque ARGB_8888 bitmap; older releases
            // draw straight from the int array, and hasAlpha reaches only that older call and the
            // logs.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                Bitmap bitmap = null;
                try {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.setHasAlpha(false);
                    bitmap.setPixels(colors, offset, stride, 0, 0, width, height);
                    canvas.drawBitmap(bitmap, x, y, paint);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Rethrown so the outer handler logs it as an error, together with the index
                    // of the last scanline read.
                    throw e;
                } catch (IllegalArgumentException iae) {
                    Logger2.warn("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + stride + " x:" + x + ";  y:" + y + ";  hasAlpha:" + hasAlpha + ";   colors.size:" + colors.length);
                } catch (IllegalStateException ise) {
                    Logger2.warn("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + stride + " x:" + x + ";  y:" + y + ";  hasAlpha:" + hasAlpha + ";   colors.size:" + colors.length);
                } catch (RuntimeException re) {
                    Logger2.warn("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + stride + " x:" + x + ";  y:" + y + ";  hasAlpha:" + hasAlpha + ";   colors.size:" + colors.length);
                }
            } else {
                canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // lastscanline is the start of the last row read, (height-1)*stride+offset; with
            // offset 100, stride 1920 and height 10 that is 17380, and that index plus width must
            // fit in colors.length.
            Logger2.error("drawBitmap Critical Err", "Canvas.drawBitmap() failed: , colors.length=" + colors.length + ", lastscanline=" + ((height - 1) * stride + offset) + ", offset=" + offset + ", stride=" + stride + ", x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", hasAlpha=" + hasAlpha, e);
        } catch (RuntimeException re) {
            Logger2.warn("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + stride + " x:" + x + ";  y:" + y + ";  hasAlpha:" + hasAlpha + ";   colors.size:" + colors.length);
        }
    }

    /**
     * Wraps a layer and, after it draws, strokes each rectangle of the front buffer's dirty region
     * in the configured colour and thickness.
     */
    private static FrameLayer createDirtyRectOverlay(final FrameLayer layer, final RenderSource source, final boolean premultiplied) {
        return new FrameLayer() {
            private final int halfStroke;
            private final Paint paint = new Paint();

            {
                int color = ReceiverConfigManager.getSettings().getOutlineDirtyRectsColorArgb();
                // The setting holds ARGB in one int, which is split into its four 8-bit channels
                // for Color.argb.
                paint.setColor(Color.argb(color >> 24, color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF));
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(false);
                paint.setStrokeWidth(ReceiverConfigManager.getSettings().getOutlineDirtyRectsThickness());
                // The stroke is centred on the path, so insetting each edge by half the thickness
                // keeps the outline inside the dirty rectangle; thickness 4 gives an inset of 2.
                halfStroke = ReceiverConfigManager.getSettings().getOutlineDirtyRectsThickness() / 2;
            }

            @Override
            public boolean drawFrame(Canvas canvas, RenderParams params) {
                synchronized (source) {
                    RenderSource.FlipChain fc = source.getFlipChain();
                    IReadFrameBuffer frontBuffer = fc.readFrameBuffer(premultiplied);

                    try {
                        boolean r = layer.drawFrame(canvas, params);
                        Region dr = frontBuffer.GetDirtyRegion();
                        if (dr != null) {
                            List<Rect> rects = dr.GetRectList();
                            if (rects != null) {
                                for (Rect dirtyRect : rects) {
                                    ViewportInfo.ImmutableRect r2 = source.getViewport().getViewportRect();
                                    // Dirty rects are in session coordinates, so the viewport
                                    // origin is subtracted: a rect (100,50,200,150) with viewport
                                    // origin (80,40) and inset 2 is drawn at (22,12,118,108). The
                                    // inner layer does not undo its canvas.scale, so when it has
                                    // drawn a frame these rects are in unzoomed units.
                                    int left = dirtyRect.left + halfStroke - r2.left;
                                    int top = dirtyRect.top + halfStroke - r2.top;
                                    int right = dirtyRect.right - halfStroke - r2.left;
                                    int bottom = dirtyRect.bottom - halfStroke - r2.top;
                                    canvas.drawRect(left, top, right, bottom, paint);
                                }
                            }
                        }
                        // The inner layer's result is returned whatever the overlay drew.
                        return r;
                    } finally {
                        fc.flip();
                    }
                }
            }
        };
    }

    /**
     * With a null path the layer is returned unwrapped; otherwise each draw may also dump the
     * front buffer to a file under that path.
     */
    private static FrameLayer withFrameCapture(final FrameLayer layer, final RenderSource source, final boolean premultiplied, final String icaSessionCapturePath) {
        if (icaSessionCapturePath != null) {
            return new FrameLayer() {
                // Frame counter from the source, kept to its low 25 bits like the value it is
                // compared with; starting at the current count means only later frames are dumped.
                private int capturedFrame = source.getAsInt() & 0x1ffffff;

                @Override
                public boolean drawFrame(Canvas canvas, RenderParams params) {
                    synchronized (source) {
                        RenderSource.FlipChain fc = source.getFlipChain();
                        IReadFrameBuffer frontBuffer = fc.readFrameBuffer(premultiplied);

                        try {
                            boolean r = layer.drawFrame(canvas, params);
                            int r2 = source.getAsInt() & 0x1ffffff;
                            // At most one dump happens per draw, because capturedFrame grows by
                            // one each time; if the counter is 3 ahead, the next three draws each
                            // write a file of the buffer as it is then.
                            if (capturedFrame < r2) {
                                final int[] colors = frontBuffer.getBasePixels();

                                if (colors != null) {
                                    final int width = frontBuffer.getWidth();
                                    final int height = frontBuffer.getHeight();

                                    // Writes width*height ints of the buffer unchanged to a file
                                    // named by the current time with a .bgra suffix.
                                    NativeGraphicsLibBase.DumpIntArrayToFile(colors, 0, width * height, icaSessionCapturePath + "/IcaSessionCapture-" + System.currentTimeMillis() + ".bgra");
                                    capturedFrame++;
                                }
                            }
                            return r;
                        } finally {
                            fc.flip();
                        }
                    }
                }
            };
        }
        return layer;
    }

    /**
     * drawFrame returns false when the frame was skipped, for example when there are no pixels or
     * the clip is empty.
     */
    interface FrameLayer {
        boolean drawFrame(Canvas canvas, RenderParams params);
    }

    @Override
    public void render() {
        // invalidate is for the UI thread; from other threads, postInvalidate queues the same
        // request onto it.
        if (Thread.currentThread() == uiThread)
            view.invalidate();
        else
            view.postInvalidate();
    }

    @Override
    public void start() {
        // Start requests one full redraw; stop does nothing.
        render();
    }

    @Override
    public void stop() {

    }

    @Override
    public void render(int left, int top, int right, int bottom) {
        // Makes the same thread choice as render(), limited to the given rectangle in view
        // coordinates.
        if (Thread.currentThread() == uiThread)
            view.invalidate(left, top, right, bottom);
        else
            view.postInvalidate(left, top, right, bottom);
    }
}
