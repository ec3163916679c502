/*
 * Builds the session size calculator chain. If usable dimensions come from local settings or from
 * the server, it produces a fixed size. Otherwise it produces a display-driven chain, wrapped in
 * turn by orientation switching, an optional scale or clamp, a menu bar override and an offset
 * step. Both paths end in the same cache and logging wrappers.
 */
package com.pelvaro.hdx.client.gui;

import android.graphics.Point;
import android.view.WindowManager;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.BoolSupplier;
import com.pelvaro.hdx.client.util.IntSource;

import geometry.Rect2;
import sessionservice.SessionManager;

class SessionSizeCalculators {
  public static SessionSizeCalculator createSessionSizeCalculator(PropertySource properties, final WindowManager windowManager, final Rect2 menuBarRect, BoolSupplier edgeCaseCondition, BoolSupplier offsetCondition, int cacheFrames, int switchFrames, IntSource menuBarHeight) {
    LogHelper.Logger logger = LogHelper.createLogger(4, 32768, "SessionSizeCalculator.");
    int cfgHRes = ReceiverConfigManager.getSettings().getSessionResolutionWidth();
    int cfgVRes = ReceiverConfigManager.getSettings().getSessionResolutionHeight();
    int sessResSetting = PropertySource.PropertyReader.getInt(properties, ICAProfile.sessionResolutionKey, 10, 1);
    // Nothing configured locally: take the resolution supplied by the server, if any.
    if (cfgHRes == 0 && cfgVRes == 0 && sessResSetting == 0) {
      // 0xffffffff is the value checked below as "not supplied", so both dimensions must be
      // present to be used.
      long hres = PropertySource.PropertyReader.getLong(properties, "DesiredHRes", 10, 0xffffffffL);
      long vres = PropertySource.PropertyReader.getLong(properties, "DesiredVRes", 10, 0xffffffffL);
      if (hres != 0xffffffffL && vres != 0xffffffffL) {
        if (logger != null) logger.log("initilization - user setting says to use server supplied resolution, and server has supplied values");
        // Any value outside 1..0x7fffffff makes both dimensions fall back together. For example,
        // hres 0 with vres 1080 gives 1024x768, not 1024x1080.
        boolean hresBad = hres <= 0L || hres > 0x7fffffffL;
        boolean vresBad = vres <= 0L || vres > 0x7fffffffL;
        cfgHRes = hresBad || vresBad ? 1024 : (int) hres;
        cfgVRes = hresBad || vresBad ? 768 : (int) vres;
      }
    }
    SessionSizeCalculator result;
    // The fixed path needs both dimensions positive. For example, a local width of 1920 with
    // height 0 (and a nonzero sessResSetting) goes to the display-driven path.
    if (cfgHRes > 0 && cfgVRes > 0) {
      if (logger != null) logger.log("initilization - using fixed values " + cfgHRes + "x" + cfgVRes);
      result = SessionSizeCalculator.Factory.createFixed(cfgHRes, cfgVRes);
    } else {
      Point realSize = new Point();
      windowManager.getDefaultDisplay().getRealSize(realSize);
      // The longer side seeds the orientation tracker, so a 1080x2400 display gives 2400 whichever
      // way it is rotated.
      int defaultDimension = Math.max(realSize.x, realSize.y);
      BoolSupplier switchCondition = edgeCaseCondition;
      // On this device the switch condition is replaced by one that always returns false.
      if (DeviceEdgeCase.isZebraWorkstation(SessionManager.getInstance().getContext())) {
        switchCondition = new BoolSupplier() {
          public boolean getAsBoolean() {
            return false;
          }
        };
      }
      // The inner calculator ignores reset and update and rereads the real display size on every
      // query, so it follows the current rotation.
      SessionSizeCalculator switchedResult = SessionSizeCalculator.Factory.createSwitched(SessionSizeCalculator.Factory.createOrientationTracker(switchFrames, defaultDimension), switchCondition, new SessionSizeCalculator() {
        private final Point size = new Point();
        public void reset() {

        }
        public void update(int orientation, int width, int height) {

        }
        public int getHeight(int orientation) {
          windowManager.getDefaultDisplay().getRealSize(size);
          return size.y;
        }
        public int getWidth(int orientation) {
          windowManager.getDefaultDisplay().getRealSize(size);
          return size.x;
        }

      });
      // Setting 6 scales the result by half. Setting 7 clamps it to 1366x768. Other values leave
      // it unchanged.
      if (sessResSetting == 6) {
        switchedResult = SessionSizeCalculator.Factory.createScaled(switchedResult, 0.5f);
      } else if (sessResSetting == 7) {
        switchedResult = SessionSizeCalculator.Factory.createClamped(switchedResult, 1366, 768);
      }
      SessionSizeCalculator overridden = SessionSizeCalculator.Factory.createOverridden(switchedResult, menuBarRect);
      result = SessionSizeCalculator.Factory.createOffsetAware(overridden, offsetCondition, menuBarHeight);
    }

    // Both branches are wrapped the same way, and logger may be null here.
    return SessionSizeCalculator.Factory.createLogging(
        SessionSizeCalculator.Factory.createCached(result, cacheFrames),
        logger
    );
  }
}
