package com.pelvaro.hdx.client.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.hdx.client.ReceiverConfigFile;

import render.RenderParams;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * The view draws the frame buffer itself in onDraw rather than showing an image drawable.
 */
@SuppressLint("AppCompatCustomView")
public class SecondScreen extends ImageView {
  /**
   * Exposes the viewport of a RenderSource as RenderParams.
   */
  private static class ViewportAccess implements RenderParams {

    private final RenderSource source;

    ViewportAccess(final RenderSource source) {
      this.source = source;
    }

    @Override
    public ViewportInfo getViewportInfo() {
      return source.getViewport();
    }

    @Override
    public void setViewportInfo (final ViewportInfo viewport) {
      // ignored
    }
  }

  private final boolean useDoubleBuffer = ReceiverConfigManager.getSettings().getDoubleBufferTw() == ReceiverConfigFile.UseFeature.ALWAYS
      || ReceiverConfigManager.getSettings().getDoubleBufferTw() == ReceiverConfigFile.UseFeature.TRY;

  /**
   * These hand the constructor arguments to the constructor. The layout inflater creates this view
   * by reflection, so only Context and AttributeSet can be passed directly.
   */
  private static final ThreadLocal<ViewportTarget> sessionLocal =
      new ThreadLocal<ViewportTarget>();
  private static final ThreadLocal<RenderSource> viewportLocal =
      new ThreadLocal<RenderSource>();

  private final ViewportTarget bufferManager;
  private final RenderSource  session;
  private final RenderParams  viewportAccess;
  private RendererFactory.FrameLayer painter;

  public SecondScreen(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);

    // Custom views skip onDraw unless this flag is cleared.
    setWillNotDraw(false);

    // These are only set if createViewHolder ran earlier on this same thread. Otherwise both
    // fields are null.
    bufferManager  = sessionLocal.get();
    session        = viewportLocal.get();
    viewportAccess = new ViewportAccess(session);
  }

  /**
   * Creates a view holder for a second screen, the screen itself is not initialized until onAttachedToWindow() is called
   * for it by Android.
   *
   * @param viewFactory   A class to create the layout from id
   * @param viewportTarget Resized by SecondScreen when the frame buffer size changes
   * @param viewport      FlipChain provider
   * @return ScreenHolder object
   */
  public static ScreenHolder createViewHolder(final ViewFactory viewFactory,
                                              final ViewportTarget viewportTarget,
                                              final RenderSource viewport) {
    // These must be set before the layout is inflated below, because the inflation constructs
    // SecondScreen on this thread and reads them.
    sessionLocal.set(viewportTarget);
    viewportLocal.set(viewport);
    return new ScreenHolder() {
      private final ViewGroup container;
      private final ViewportSource.RenderTarget renderer;

      {
        // The layout must contain a view with id secondScreenView.
        try {
          container = (ViewGroup) viewFactory.createView(R.layout.second_screen);
        } finally {
          sessionLocal.remove();
          viewportLocal.remove();
        }
        View view = container.findViewById(R.id.secondScreenView);
        renderer = new RendererFactory(view);
      }

      @Override
      public ViewportSource.RenderTarget getRenderer() {
        return renderer;
      }

      @Override
      public ViewGroup getContainer() {
        return container;
      }

    };
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The painter is created once and reused if the view is detached and attached again.
    if (painter == null) {
      painter = RendererFactory.createRenderLayer(
          session, isHardwareAccelerated(), ReceiverConfigManager.getSettings().getRenderSetting());
    }
  }

  /**
   * Draws frame buffer loaded in FlipChain.
   * @param canvas Pointer to Android canvas object
   */
  @Override  // We will do all custom drawing of screen contents
  protected void onDraw(final Canvas canvas) {
    // Lock the render source to ensure that both frame buffer and
    // scaling parameters stays consistent for entire draw.
    synchronized(session) {
      final RenderSource.FlipChain flipChain = session.getFlipChain();
      // Without double buffering, the read uses the buffer that is being written, so this argument
      // is the inverse of the setting.
      final IReadFrameBuffer  frameBuffer = flipChain.readFrameBuffer(!useDoubleBuffer);
      try {  // ensure that FlipChain will be flipped
        final int width  = frameBuffer.getWidth();
        final int height = frameBuffer.getHeight();
        ViewportInfo.ImmutableRect rect = session.getViewport().getSessionSize();
        // When the buffer size differs from the session size, the frame size is updated, the
        // viewport bounds are cleared, and the viewport is refit to the width before this draw.
        if (width != rect.width() || height != rect.height()) {
          bufferManager.getSessionSize().setSize(width, height);
          bufferManager.setViewportBounds(0, 0, 0, 0);
          ViewportTarget.ViewportHelper.fitWidth(true, bufferManager);
        }
        painter.drawFrame(canvas, viewportAccess);
      }
      finally {
        // This runs even if drawing throws, so the producer is never left blocked on an unflipped
        // chain.
        flipChain.flip(); //allow updating of frame buffer
      }
    }
  }

}
