/*
 * Holds the latest session frame (a pixel array with its width and height), lets renderers read it
 * through a flip chain, and keeps a stack of session renderers of which only the front one is
 * started and gets draw calls. updateFrame stores a frame under the canvas lock, then asks the
 * active renderer to redraw the changed rectangle. The inherited observable value holds an int of
 * flags. Size, latency, reconnect and mobile-device calls go to replaceable delegates that fall
 * back to no-op objects, so forwarding never meets null. The renderer list has its own lock, apart
 * from the canvas lock.
 */
package com.pelvaro.hdx.client.gui;

import cursor.CursorLocation;

import android.graphics.Rect;
import android.os.Build;
import android.view.PointerIcon;
import android.view.View;

import geometry.DimSize;
import receiver.latency.LatencyMonitor;
import app.logging2.Logger2;

import com.pelvaro.client.module.vd.mobilevc.DeviceDefaults;
import com.pelvaro.client.module.vd.mobilevc.DeviceInputInformation;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.IMrVcEventsCallback;
import com.pelvaro.client.module.vd.mobilevc.KeyboardStateInformation;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdVdoContextSetRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.thinwire.bitmap.FlipChainFrameBuffer;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.ActionListener;
import com.pelvaro.hdx.client.session.SessionSizeListener;
import com.pelvaro.hdx.client.util.FlagSet;
import com.pelvaro.hdx.client.util.IntSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DisplayCanvas
  extends IntSource.ObservableInt
  implements RenderSource, SessionSizeListener, LatencyMonitor.LatencyListener, CGPReconnectNotifier, IMobileDeviceController
{
  private final RenderSource.CursorSource cursor;
  private final RenderDispatcher gestureState;
  private final DimSize viewSize;
  /**
   * These are null and zero until the first updateFrame. The three are written together under the
   * canvas lock, so a frame's array and its dimensions change in one step.
   */
  private int[] pixels;
  private int width;
  private int height;
  private ViewportInfo viewport = ViewportInfo.s_nullViewportInfo;
  private ActionListener eventListener;
  private View view = null;
  private static final DimSize DEFAULT_SIZE = new DimSize(16, 16);
  /**
   * Used whenever no FlipChainFrameBuffer is set. Every read returns the same buffer, which
   * exposes the frame last passed to updateFrame, and flip has nothing to release.
   */
  private final RenderSource.FlipChain emptyFlipChain = RenderSource.FlipChain.FlipChainLogger.wrap(new RenderSource.FlipChain()
  {
    private final IReadFrameBuffer readBuffer = new IReadFrameBuffer()
    {
      public int[] getBasePixels()
      {
        return DisplayCanvas.this.pixels;
      }
      
      public int getHeight()
      {
        return DisplayCanvas.this.height;
      }
      
      public int getWidth()
      {
        return DisplayCanvas.this.width;
      }
      
      public Region GetDirtyRegion()
      {
        return null;
      }
    };
    
    public IReadFrameBuffer readFrameBuffer(boolean shouldLogMetrics)
    {
      return this.readBuffer;
    }
    
    public void flip() {}
  });
  private FlipChain flipChain = this.emptyFlipChain;
  /**
   * The most recently attached renderer comes first. NULL_RENDERER, added by the constructor, sits
   * behind all others as the last fallback. Guarded by synchronizing on the list itself.
   */
  private final List<SessionRenderer> renderers = new ArrayList<>();
  private final NamedRenderers namedRenderers = new NamedRenderers();
  /**
   * Each render call reads this without the list lock. It is volatile so that drawing threads see
   * a swap made under the lock at once.
   */
  private volatile SessionRenderer renderer;
  /**
   * These four delegates are never null: the constructor sets no-op objects, and each setter turns
   * null back into one.
   */
  private volatile SessionSizeListener sessionCallback;
  private volatile LatencyMonitor.LatencyListener cursorHandler;
  private volatile CGPReconnectNotifier reconnectNotifier;
  private volatile IMobileDeviceController deviceController;
  
  public DisplayCanvas(CursorLocation cursorLocation)
  {
    // Seeds the list so it is never empty and detachRenderer always finds a fallback at index 0.
    renderers.add(0, SessionRenderer.NULL_RENDERER);
    renderer = renderers.get(0);
    sessionCallback = SessionSizeListener.noOp;
    cursorHandler = LatencyMonitor.LatencyListener.NOOP;
    reconnectNotifier = CGPReconnectNotifier.NO_OP;
    deviceController = IMobileDeviceController.NullMobileDeviceController;
    
    // A separate DimSize, so resizeViewSize changes this canvas's size without touching the shared
    // 16 by 16 default.
    viewSize = new DimSize(DEFAULT_SIZE);
    
    // A bound method reference, so each query asks cursorLocation for its position at that moment,
    // not at construction.
    cursor = cursorLocation::getPosition;
    setValue(-1073741824);
    
    gestureState = new RenderDispatcher();
  }
  
  /**
   * Takes edges, not sizes: updateFrame(10, 20, 30, 40, ...) arrives here as render(10, 20, 40,
   * 60).
   */
  private void renderRegion(int left, int top, int right, int bottom)
  {
    renderer.render(left, top, right, bottom);
  }
  
  /**
   * Removes the renderer whatever its state; only when it was the active one is it stopped and the
   * new front of the list started. With A then B attached, the list is [B, A, NULL_RENDERER]:
   * detaching A leaves B running untouched, while detaching B stops it and starts A. A renderer
   * attached twice has two entries and remove drops only the first, so the fallback can be the
   * same object, stopped and started again.
   */
  private void detachRenderer(SessionRenderer sessionRenderer)
  {
    synchronized (renderers)
    {
      renderers.remove(sessionRenderer);
      if (renderer != sessionRenderer) {
        return;
      }
      // fall back to the most recently attached renderer still in the list
      SessionRenderer fallback = renderers.get(0);
      SessionRenderer detached = renderer;
      // Draw calls that arrive during the switch reach the no-op renderer rather than one that is
      // stopping or not yet started.
      renderer = SessionRenderer.NULL_RENDERER;
      detached.stop();
      fallback.start();
      renderer = fallback;
    }
  }
  
  public void render()
  {
    renderer.render();
  }

  /** Makes the flag changes made so far show: the active renderer draws again. */
  public void commit()
  {
    render();
  }
  
  public void onRegionUpdate(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean) {}
  
  public void onIdle() {}
  
  /**
   * Synchronized so that reading the current value and writing the changed one form one step. Two
   * callers setting different bits at once then cannot lose each other's bit.
   */
  public synchronized boolean updateFlags(int mask, boolean value)
  {
    return super.setValue(FlagSet.FlagUtils.withFlag(getAsInt(), mask, value));
  }
  
  public void setEventListener(ActionListener actionListener)
  {
    eventListener = actionListener;
  }
  
  public void setPointerIcon(PointerIcon pointerIcon)
  {
    // View.setPointerIcon exists from API 24 on; on older systems the call does nothing. The field
    // is read once into a local, so a concurrent setView(null) cannot land between the check and
    // the call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      View currentView = view;
      if (currentView != null) {
        currentView.setPointerIcon(pointerIcon);
      }
    }
  }
  
  /**
   * Passing null goes back to the canvas's own frame. Otherwise the chain counts readers: the
   * first readFrameBuffer begins drawing to the screen and caches the buffer, later readers share
   * it, and each flip gives one back. With two readers the count goes 1, then 2, then 1 after the
   * first flip (the buffer is kept), and 0 after the second, which ends the draw. Each read must
   * be matched by exactly one flip.
   */
  public synchronized void setFlipChainFrameBuffer(final FlipChainFrameBuffer frameBuffer)
  {
    flipChain = (frameBuffer == null ? emptyFlipChain : RenderSource.FlipChain.FlipChainLogger.wrap(new RenderSource.FlipChain()
    {
      private int count = 0;
      private IReadFrameBuffer buffer = null;
      
      public IReadFrameBuffer readFrameBuffer(boolean shouldLogMetrics)
      {
        if (buffer == null) {
          // The flag is the inverse of shouldLogMetrics and comes from the first reader only;
          // later readers share the cached buffer.
          buffer = frameBuffer.BeginDrawToScreen(!shouldLogMetrics);
        }
        count += 1;
        return buffer;
      }
      
      public void flip()
      {
        // release the screen buffer once every reader has flipped
        count -= 1;
        if (count == 0)
        {
          frameBuffer.EndDrawToScreen();
          buffer = null;
        }
      }
    }));
  }
  
  /**
   * Changes the stored size in place and notifies no one; setSize adds the listener call.
   */
  public void resizeViewSize(int width, int height)
  {
    viewSize.setSize(width, height);
  }

  /**
   * The session's size as the host set it (the thinwire driver's init or mode change): it becomes
   * the size asked for next, and the session size listener (the viewport) is told of it.
   */
  public void setSize(int width, int height)
  {
    resizeViewSize(width, height);
    onSizeChanged(width, height);
  }
  
  /**
   * Only modes 4 and 5 pass without a warning, and no mode is stored either way.
   */
  public synchronized void setColorMode(int mode)
  {
    if ((mode != 4) && (mode != 5))
    {
      Logger2.warn("HostSizeChanged", "Invalid color mode detected");
    }
  }
  
  /**
   * Stores the copy returned by getViewport. setViewportInfo and getViewportInfo go to the device
   * controller instead, so nothing here keeps the two in step.
   */
  protected synchronized void setViewport(ViewportInfo viewportInfo)
  {
    viewport = viewportInfo;
  }
  
  public void onSizeChanged(int width, int height)
  {
    sessionCallback.onSizeChanged(width, height);
  }
  
  /**
   * This and the other device methods pass straight to the current controller, which is
   * NullMobileDeviceController until setDeviceController supplies one.
   */
  public void cameraPictureTakeRequest(int uniqueExposureId)
  {
    deviceController.cameraPictureTakeRequest(uniqueExposureId);
  }
  
  public void captureAudioRequest(MRVCCmdCaptureAudioRequest request)
  {
    deviceController.captureAudioRequest(request);
  }
  
  public void capturePictureRequest(MRVCCmdCapturePictureRequest request)
  {
    deviceController.capturePictureRequest(request);
  }
  
  public void captureRemoveRequest(long captureId)
  {
    deviceController.captureRemoveRequest(captureId);
  }
  
  public void captureVideoRequest(MRVCCmdCaptureVideoRequest request)
  {
    deviceController.captureVideoRequest(request);
  }
  
  public void onCgpReconnect(CGPReconnectNotifier.Status status)
  {
    reconnectNotifier.onCgpReconnect(status);
  }
  
  public void onLatencyChange(int latency)
  {
    cursorHandler.onLatencyChange(latency);
  }
  
  public int getButtonTarget(int button)
  {
    return deviceController.getButtonTarget(button);
  }
  
  public String getCameraImageFileLocation(int index)
  {
    return deviceController.getCameraImageFileLocation(index);
  }
  
  public long getCameraPictureSize(int index)
  {
    return deviceController.getCameraPictureSize(index);
  }
  
  public RenderSource.CursorSource getCursor()
  {
    return cursor;
  }
  
  public int getDefaultScrollMode()
  {
    return deviceController.getDefaultScrollMode();
  }
  
  public DeviceDefaults getDeviceDefaults()
  {
    return deviceController.getDeviceDefaults();
  }
  
  public DeviceInputInformation getDeviceInputInformation()
  {
    return deviceController.getDeviceInputInformation();
  }
  
  public MrVcDisplayInfo getDisplayInfo()
  {
    return deviceController.getDisplayInfo();
  }
  
  public synchronized FlipChain getFlipChain()
  {
    return flipChain;
  }
  
  public KeyboardStateInformation getKeyboardStateInformation()
  {
    return deviceController.getKeyboardStateInformation();
  }
  
  public OrientationInformation getOrientationInfo()
  {
    return deviceController.getOrientationInfo();
  }
  
  public int getOrientationMask()
  {
    return deviceController.getOrientationMask();
  }
  
  public int getPickerControlState()
  {
    return deviceController.getPickerControlState();
  }
  
  public int getScrollMode()
  {
    return deviceController.getScrollMode();
  }
  
  public int getSupportedInputRemapMask()
  {
    return deviceController.getSupportedInputRemapMask();
  }
  
  public int getSupportedOrientations()
  {
    return deviceController.getSupportedOrientations();
  }
  
  public int getSupportedOrientationsMask()
  {
    return deviceController.getSupportedOrientationsMask();
  }
  
  public int getSupportedScrollModes()
  {
    return deviceController.getSupportedScrollModes();
  }
  
  public synchronized ViewportInfo getViewport()
  {
    return viewport;
  }
  
  public ViewportInfo getViewportInfo()
  {
    return deviceController.getViewportInfo();
  }
  
  public ViewportOriginInfo getViewportOriginInfo()
  {
    return deviceController.getViewportOriginInfo();
  }
  
  public void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest request)
  {
    deviceController.handleVdoContextSetRequest(request);
  }
  
  public void hideKeyboard()
  {
    deviceController.hideKeyboard();
  }
  
  public void hidePickerControl(int toolbarId)
  {
    deviceController.hidePickerControl(toolbarId);
  }
  
  public boolean isSet(int mask)
  {
    return FlagSet.FlagUtils.containsMask(getAsInt(), mask);
  }
  
  public void makePhoneCall(MRVCCmdPhoneCallRequest request)
  {
    deviceController.makePhoneCall(request);
  }
  
  void setCursorHandler(LatencyMonitor.LatencyListener latencyListener)
  {
    // A null argument restores the no-op listener, so onLatencyChange never needs a null check.
    // The other delegate setters follow the same rule.
    cursorHandler = (latencyListener == null ? LatencyMonitor.LatencyListener.NOOP : latencyListener);
  }
  
  protected void setDeviceController(IMobileDeviceController controller)
  {
    deviceController = (controller == null ? IMobileDeviceController.NullMobileDeviceController : controller);
  }
  
  void setView(View newView)
  {
    view = newView;
  }
  
  public void registerBatteryReceiver()
  {
    deviceController.registerBatteryReceiver();
  }
  
  public boolean removeCameraPicture(int sequenceNumber)
  {
    return deviceController.removeCameraPicture(sequenceNumber);
  }
  
  public boolean removeFilteredCapture(CapturedFiles capturedFiles)
  {
    return deviceController.removeFilteredCapture(capturedFiles);
  }
  
  void setReconnectNotifier(CGPReconnectNotifier notifier)
  {
    reconnectNotifier = (notifier == null ? CGPReconnectNotifier.NO_OP : notifier);
  }
  
  public void sendSms(MRVCCmdMessageSmsSendRequest request)
  {
    deviceController.sendSms(request);
  }
  
  public void setButtonTarget(int targetMask)
  {
    deviceController.setButtonTarget(targetMask);
  }
  
  public void setMrVcEventsCallback(IMrVcEventsCallback eventsCallback)
  {
    deviceController.setMrVcEventsCallback(eventsCallback);
  }
  
  public void setOrientationInfo(OrientationInformation orientationInfo)
  {
    deviceController.setOrientationInfo(orientationInfo);
  }
  
  public void setScrollMode(int defaultScrollMode)
  {
    deviceController.setScrollMode(defaultScrollMode);
  }
  
  public void setSupportedOrientations(int supportedOrientations)
  {
    deviceController.setSupportedOrientations(supportedOrientations);
  }
  
  public void setViewportInfo(ViewportInfo viewportInfo)
  {
    deviceController.setViewportInfo(viewportInfo);
  }
  
  public void setViewportOriginInfo(ViewportOriginInfo originInfo)
  {
    deviceController.setViewportOriginInfo(originInfo);
  }
  
  public void showKeyboard(int mrVcKeyboardFlags, Rect boundingRect)
  {
    deviceController.showKeyboard(mrVcKeyboardFlags, boundingRect);
  }
  
  public void showPickerControl(MRVCCmdPickerControlShowRequest request)
  {
    deviceController.showPickerControl(request);
  }
  
  /**
   * Throws before taking the lock, so a null never enters the list. The new renderer goes to the
   * front and becomes active at once; the previous one is stopped but stays in the list, ready to
   * be restarted when this one detaches. The returned Runnable detaches this renderer; for a
   * renderer attached once, running it again finds nothing to remove and does nothing.
   */
  public Runnable attachRenderer(final SessionRenderer sessionRenderer)
  {
    if (sessionRenderer == null) {
      throw new RuntimeException("Attempt to attach a null ISessionRenderer to ICanvas");
    }
    synchronized (renderers)
    {
      renderers.add(0, sessionRenderer);
      
      SessionRenderer previous = renderer;
      // For the same reason as in detachRenderer, no draw call reaches the renderer being stopped
      // or the one being started.
      renderer = SessionRenderer.NULL_RENDERER;
      previous.stop();
      
      sessionRenderer.start();
      renderer = sessionRenderer;
      
      return new Runnable()
      {
        public void run()
        {
          detachRenderer(sessionRenderer);
        }
      };
    }
  }
  
  protected void setSessionCallback(SessionSizeListener sizeListener)
  {
    sessionCallback = (sizeListener == null ? SessionSizeListener.noOp : sizeListener);
  }
  
  /**
   * Keeps a reference to framePixels, not a copy, so later writes the caller makes to that array
   * show in the next read.
   */
  public void updateFrame(int x, int y, int regionWidth, int regionHeight, int frameWidth, int frameHeight, int[] framePixels)
  {
    synchronized (this)
    {
      pixels = framePixels;
      width = frameWidth;
      height = frameHeight;
    }
    // Called after the lock is released, so the renderer's drawing never runs while this method
    // holds the canvas lock.
    renderRegion(x, y, x + regionWidth, y + regionHeight);
  }
  
  /**
   * Returns a copy, so callers cannot resize the canvas through it.
   */
  public DimSize getViewSize()
  {
    return new DimSize(viewSize);
  }
  
  public RenderDispatcher getGestureState()
  {
    return gestureState;
  }
  
  public NamedRenderers getRenderers()
  {
    return namedRenderers;
  }
  
  public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest request)
  {
    deviceController.removeCameraPicture(request);
  }
  
  /**
   * The renderers that draw the session together (the device screen, the magnifier, a second
   * display), each under a name; registering a name again replaces its renderer. Attached to the
   * canvas as one renderer, it passes every call on to all of them.
   */
  public static class NamedRenderers implements SessionRenderer
  {
    /**
     * LinkedHashMap keeps registration order for render, start and stop; registering an existing
     * name again keeps that name's original place.
     */
    private final Map<String, SessionRenderer> named = new LinkedHashMap<>();
    private boolean started;
    
    /**
     * While started, the replaced renderer is stopped and the new one started, so only registered
     * renderers run. While stopped, the renderer is only stored, and start() starts it later.
     * Registering the same object under its own name while started stops and then restarts it.
     */
    public synchronized void register(String name, SessionRenderer renderer)
    {
      SessionRenderer previous = named.put(name, renderer);
      if (started)
      {
        if (previous != null) {
          previous.stop();
        }
        renderer.start();
      }
    }
    
    public synchronized void render()
    {
      for (SessionRenderer r : named.values()) {
        r.render();
      }
    }
    
    public synchronized void render(int left, int top, int right, int bottom)
    {
      for (SessionRenderer r : named.values()) {
        r.render(left, top, right, bottom);
      }
    }
    
    /**
     * The flag lets register start renderers added later.
     */
    public synchronized void start()
    {
      started = true;
      for (SessionRenderer r : named.values()) {
        r.start();
      }
    }
    
    public synchronized void stop()
    {
      started = false;
      for (SessionRenderer r : named.values()) {
        r.stop();
      }
    }
  }
  
  /**
   * The canvas calls start when a renderer becomes active and stop when it is replaced or
   * detached, and sends draw calls only in between. NULL_RENDERER does nothing; it fills the
   * active slot during swaps and whenever no other renderer is attached.
   */
  public static abstract interface SessionRenderer
  {
    public static final SessionRenderer NULL_RENDERER = new SessionRenderer()
    {
      public void render() {}
      
      public void render(int left, int top, int right, int bottom) {}
      
      public void start() {}
      
      public void stop() {}
    };
    
    public abstract void render();
    
    public abstract void render(int left, int top, int right, int bottom);
    
    public abstract void start();
    
    public abstract void stop();
  }
}
