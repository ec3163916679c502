/*
 * Keeps a snapshot of the device's displays and of the rectangles that make up one combined screen
 * space. It rebuilds that snapshot whenever a display or media-route callback fires or refresh()
 * is called. Each rebuild reads DisplayManager.getDisplays(), creates one DisplayScreen per
 * non-null display, and then tells the weakly held listeners. When DexHelper.isDexActive() is
 * true, displays are ordered by the static layout mode and placed left to right in one shared
 * space. Otherwise, only display 0 sets the primary sizes and the whole-space bounds. The static
 * mode is set through applyProfileMode or applyMode and takes effect at the next rebuild.
 */
package app.logging2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

import app.dex.DexHelper;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DisplayScreenManager implements DisplayProvider {
  private boolean mChromeBook;
  private int mPrimaryScreenDisplayId;
  private Rect mWholeVirtualScreenVirtualSpaceLogical;
  private Rect mWholeVirtualScreenVirtualSpacePhysical;
  private int mNumberOfMonitors;
  private DisplayScreen[] mScreens;
  private MediaRouter mMediaRouter;
  private DisplayManager mDisplayManager;
  private Point mPrimaryLogical;
  private Point mPrimaryPhysical;
  private ArrayList<Rect> mLogicalRects;
  private ArrayList<Rect> mPhysicalRects;
  private List<WeakReference<DisplayChangeListener>> listeners;
  private MediaRouter.SimpleCallback routeCallback;
  private Context context;
  /**
   * Static and volatile, so one value is shared by every instance and across threads.
   * orderDisplays reads it on each rebuild: 2 keeps the system order, and any other value sorts by
   * display id.
   */
  private static volatile int mode;
  public static int getMode() { return DisplayScreenManager.mode; }
  public static void setMode(int mode) { DisplayScreenManager.mode = mode; }
  /**
   * The layout from the receiver settings wins. Only when it is 0 does applyMode fall back to the
   * profile.
   */
  public static void applyProfileMode(PropertySource config) {
    applyMode(config, ReceiverConfigManager.getSettings().getScreenLayout());
  }
  public static void applyMode(PropertySource config, int mode) {
    // A mode of 0 means unset, so the profile's screen layout value is read instead. For example,
    // settings 0 and a profile value of 2 set mode 2; settings 1 sets 1 without reading the
    // profile.
    if (mode == 0) {
      mode = PropertySource.PropertyReader.getInt(config, ICAProfile.screenLayoutKey, 10, 0);
    }
    setMode(mode);
  }
  DisplayManager.DisplayListener displayListener;

  /**
   * router and displayManager are used at once without a null check, so both must be non-null.
   */
  public DisplayScreenManager(Context context, MediaRouter router, DisplayManager displayManager) {
    mChromeBook = false;
    mPrimaryScreenDisplayId = -1;
    mWholeVirtualScreenVirtualSpaceLogical = new Rect();
    mWholeVirtualScreenVirtualSpacePhysical = new Rect();
    mNumberOfMonitors = 1;
    mScreens = new DisplayScreen[0];
    mMediaRouter = null;
    mDisplayManager = null;
    mPrimaryLogical = new Point();
    mPrimaryPhysical = new Point();
    mLogicalRects = new ArrayList<>();
    mPhysicalRects = new ArrayList<>();
    listeners = new LinkedList<>();
    this.context = context;
    mDisplayManager = displayManager;
    mMediaRouter = router;

    // This first rebuild runs before any callback is registered and before addListener can be
    // called, so its notification reaches no listener.
    updateDisplays();

    routeCallback = new MediaRouter.SimpleCallback() {
      @Override
      public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        Logger2.info("CtxDisplayScreen", "onRoutePresentationDisplayChanged() enter");
        updateDisplays();
      }
    };
    mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO,routeCallback);
    // The Handler binds to the main looper, so later display callbacks, and the rebuilds and
    // listener calls they trigger, run on the main thread.
    mDisplayManager.registerDisplayListener(displayListener = new DisplayManager.DisplayListener() {
      @Override
      public void onDisplayAdded(int displayId) {
        updateDisplays();
      }

      @Override
      public void onDisplayChanged(int displayId) {
        updateDisplays();
      }

      @Override
      public void onDisplayRemoved(int displayId) {
        updateDisplays();
      }
    }, new Handler(context.getMainLooper()));
    mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
  }

  /**
   * Array factory used by toArray in orderDisplays.
   */
  private static Display[] createDisplayArray(int size) {
    return new Display[size];
  }

  /**
   * Rebuilds mScreens from the current displays and then notifies listeners. mLogicalRects and
   * mPhysicalRects are cleared and refilled here.
   */
  private void updateDisplays() {
    DisplayManager displayManager = mDisplayManager;
    Logger2.info("CtxDisplayScreen", "displayManager.getDisplays().length =" + displayManager.getDisplays().length);
    // The count includes every entry returned, even the null ones that the loop below skips.
    mNumberOfMonitors = displayManager.getDisplays().length;
    // reset state
    mPrimaryScreenDisplayId = 0;
    mLogicalRects.clear();
    mPhysicalRects.clear();
    ArrayList<DisplayScreen> displayScreens = new ArrayList<>(mNumberOfMonitors);
    Point dexOffset = new Point();  // only advanced when in DeX
    final Display[] tmpSafe = displayManager.getDisplays();
    final Display[] tmpSafe2;
    // The whole-space rectangles are emptied only in this branch. In the other branch, they are
    // overwritten only when display 0 is seen, so without it they keep the values from the
    // previous rebuild.
    if (DexHelper.isDexActive()) {
      tmpSafe2 = orderDisplays(tmpSafe);
      mWholeVirtualScreenVirtualSpaceLogical.setEmpty();
      mWholeVirtualScreenVirtualSpacePhysical.setEmpty();
    } else {
      tmpSafe2 = tmpSafe;
    }
    for(Display display : tmpSafe2) {
      if (null == display) {
        Logger2.info("CtxDisplayScreen", "  Display = NULL");
        continue;
      }
      int displayId = display.getDisplayId();
      Logger2.info("CtxDisplayScreen", "  Display.getDisplayId =" + display.getDisplayId());
      Rect rect = new Rect(); // currently is ALWAYS 0, 0
      String name = display.getName();

      Point size = new Point(0,0);
      display.getSize(size);
      Point realSize = new Point(0,0);
      display.getRealSize(realSize);
      int rotation = display.getRotation();
      int state = display.getState();
      int densityDpi;
      float density;
      float scaledDensity;
      {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        densityDpi = displayMetrics.densityDpi;
        density = displayMetrics.density;
        scaledDensity = displayMetrics.scaledDensity;
      }
      int realDensityDpi;
      float realDensity;
      float realScaledDensity;
      {
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        realDensityDpi = realMetrics.densityDpi;
        realDensity = realMetrics.density;
        realScaledDensity = realMetrics.scaledDensity;
      }
      int flags = display.getFlags();
      if (DexHelper.isDexActive()) {
        // Each display's logical rectangle starts at the running offset and takes its own logical
        // size. For example, with the default mode, ids [0,1] are visited as [1,0]. Display 1
        // starts at (0,0). If DexHelper.primaryRect() is 1920x1080, display 1's physical rect is
        // (0,0,1920,1080). Display 0, at size 1920x1080, then gets (1920,0,3840,1080), and the
        // union spans 0 to 3840.
        final Rect bounds = new Rect(dexOffset.x, dexOffset.y, dexOffset.x + size.x, dexOffset.y + size.y);
        mLogicalRects.add(new Rect(bounds));
        if (0 == displayId) {
          mPhysicalRects.add(new Rect(bounds));
          DexHelper.clearDesktopRect(bounds);
          DexHelper.applyDesktopRect(bounds);
          mWholeVirtualScreenVirtualSpaceLogical.union(bounds);
          mWholeVirtualScreenVirtualSpacePhysical.union(bounds);
          // The offset is moved to the right edge of this rectangle, so the next display starts
          // after all earlier ones.
          dexOffset.set(bounds.right,0);
        } else {
          // A non-zero display takes its left and top from the offset but its width and height
          // from DexHelper.primaryRect(). Its physical rect can therefore differ from the logical
          // one added just above.
          final Rect primary = DexHelper.primaryRect();
          final Rect secondary = new Rect(bounds.left, bounds.top, bounds.left + primary.width(), bounds.top + primary.height());
          mPhysicalRects.add(new Rect(secondary));
          DexHelper.clearPrimaryRect(secondary);
          DexHelper.applySecondaryRect(secondary);
          mWholeVirtualScreenVirtualSpaceLogical.union(secondary);
          mWholeVirtualScreenVirtualSpacePhysical.union(secondary);
          dexOffset.set(secondary.right,0);
        }
      } else {
        // mPrimaryPhysical and mPrimaryLogical are set only here. In the DexHelper branch, they
        // keep whatever a previous rebuild stored.
        if (0 == displayId) {
          mPrimaryPhysical.set(realSize.x, realSize.y);
          mPrimaryLogical.set(size.x, size.y);
          mWholeVirtualScreenVirtualSpaceLogical.set(0, 0, size.x, size.y);
          mWholeVirtualScreenVirtualSpacePhysical.set(0, 0, realSize.x, realSize.y);
        }
      }
      Point topologyOffset = dexOffset;
      DisplayScreen ctxDisplayScreen = new DisplayScreen(displayId, name, size, realSize, rotation, state, flags, rect, density, densityDpi, scaledDensity, realDensity, realDensityDpi, realScaledDensity, topologyOffset);
      displayScreens.add(ctxDisplayScreen);
    }
    // A new array replaces the field, so an array returned earlier by getScreens() keeps the old
    // snapshot.
    mScreens = new DisplayScreen[displayScreens.size()];
    displayScreens.toArray(mScreens);
    notifyListeners();  }

  @Override
  public void addListener(DisplayChangeListener listener) {
    // Only a weak reference is kept, so a caller must hold its own strong reference. Otherwise the
    // listener may be collected and removed silently at the next notify.
    listeners.add(new WeakReference(listener));
  }

  @Override
  public void refresh() {
    updateDisplays();
  }

  @Override
  public Rect getPhysicalBounds() {
    // Returns a copy, so callers cannot change the stored bounds.
    return new Rect(mWholeVirtualScreenVirtualSpacePhysical);
  }

  @Override
  public Point getPrimaryPhysical() {
    return new Point(mPrimaryPhysical.x, mPrimaryPhysical.y);
  }

  @Override
  public DisplayScreen[] getScreens() {
    // Returns the field array itself. It stays unchanged after a rebuild because each rebuild
    // assigns a new array.
    return mScreens;
  }

  @Override
  public Rect[] getScreenRects() {
    // The array is new, but it holds the same Rect objects as the list. It is empty unless the
    // last rebuild ran with DexHelper active, because only that branch fills mPhysicalRects.
    Rect[] rects = new Rect[mPhysicalRects.size()];
    mPhysicalRects.toArray(rects);
    return rects;
  }

  @Override
  public int getPrimaryDisplayId() {
    // Each rebuild resets this to 0, and only orderDisplays sets 1, under mode 2 with DexHelper
    // active.
    return mPrimaryScreenDisplayId;
  }

  @Override
  public Rect getLogicalBounds() {
    return new Rect(mWholeVirtualScreenVirtualSpaceLogical);
  }

  /**
   * Listeners that have been collected are removed while iterating. The reference is read once
   * and that value is called.
   */
  void notifyListeners() {
    Iterator<WeakReference<DisplayChangeListener>> iter = listeners.iterator();
    while(iter.hasNext()) {
      WeakReference<DisplayChangeListener> ref = iter.next();
      DisplayChangeListener listener = ref.get();
      if (null == listener) {
        iter.remove();
      } else {
        listener.onDisplayChanged();
      }
    }
  }

  /**
   * Besides ordering, this sets mPrimaryScreenDisplayId as a side effect. The default case sorts
   * by id in descending order: for example, ids [0,1,2] become [2,1,0], so display 0 is visited
   * last and placed at the right end of the shared space.
   */
  Display[] orderDisplays(Display[] unordered) {
    Display[] ordered = unordered;
    switch(DisplayScreenManager.getMode()) {
      case 2:
        mPrimaryScreenDisplayId = 1;
        break;
      default:
        mPrimaryScreenDisplayId = 0;
        ordered = Arrays.stream(unordered).sorted(Comparator.comparing(Display::getDisplayId).reversed()).toArray(DisplayScreenManager::createDisplayArray);
        break;
    }
    return ordered;
  }

  @Override
  public String toString() {
    // Lists the manager's fields and then each screen's id and its own toString().
    StringBuilder sb = new StringBuilder();
    sb.append("CtxDisplayScreen");
    sb.append("{ ");
    sb.append("mChromeBook='"); sb.append(mChromeBook); sb.append('\'');
    sb.append(", mPrimaryScreenDisplayId='"); sb.append(mPrimaryScreenDisplayId); sb.append('\'');
    sb.append(", mWholeVirtualScreenVirtualSpaceLogical='"); sb.append(mWholeVirtualScreenVirtualSpaceLogical.toShortString()); sb.append('\'');
    sb.append(", mWholeVirtualScreenVirtualSpacePhysical='x="); sb.append(mWholeVirtualScreenVirtualSpacePhysical.toShortString()); sb.append('\'');
    sb.append(", mNumberOfMonitors='"); sb.append(mNumberOfMonitors); sb.append('\'');
    sb.append(", mPrimaryLogical='");  sb.append(mPrimaryLogical.toString());  sb.append('\'');
    sb.append(", mPrimaryPhysical='");  sb.append(mPrimaryPhysical.toString());  sb.append('\'');
    for(DisplayScreen screen : mScreens) {
      sb.append(", DisplayScreen ["); sb.append(screen.getDisplayId()); sb.append(']'); sb.append(screen.toString());  sb.append('\'');
    }
    sb.append('}');
    return sb.toString();
  }

}
