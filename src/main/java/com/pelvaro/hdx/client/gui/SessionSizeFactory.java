/*
 * Builds the session size calculator as a chain of wrappers, chosen from receiver settings, the
 * connection profile and the device display. A forced width and height, or else the server-desired
 * values from the profile, give a fixed calculator. Otherwise a switched calculator chooses
 * between an orientation tracker and a calculator that re-reads display bounds after change
 * notifications, optionally wrapped for touch-input orientation. Either way, caching and then
 * logging wrap the result.
 */
package com.pelvaro.hdx.client.gui;

import android.graphics.Point;
import android.graphics.Rect;

import app.logging2.DisplayProvider;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.BoolSupplier;
import com.pelvaro.hdx.client.util.IntSource;
import sessionservice.SessionManager;

class SessionSizeFactory
{
    public static SessionSizeCalculator create(PropertySource profileReader,
                                               BoolSupplier zebraEnable,
                                               BoolSupplier touchInputOrientationEnabled,
                                               BoolSupplier touchInputOrientationDisabled,
                                               int historySize,
                                               int orientationChangeSize,
                                               IntSource rotation,
                                               boolean useScreenSize,
                                               DisplayProvider displayProvider)
    {
        // The logger may be null, so every use below is guarded.
        LogHelper.Logger log = LogHelper.createLogger(4, 32768L, "ModernSessionSizeCalculator.");

        SessionSizeCalculator sizeCalculator;

        int forcedWidth = ReceiverConfigManager.getSettings().getSessionResolutionWidth();
        int forcedHeight = ReceiverConfigManager.getSettings().getSessionResolutionHeight();
        int resolution = PropertySource.PropertyReader.getInt(profileReader, ICAProfile.sessionResolutionKey, 10, 1);

        // Server values are consulted only when the settings force nothing and the profile
        // resolution is 0. A value of 0xFFFFFFFF counts as not supplied and leaves the size
        // unforced.
        if (forcedWidth == 0 && forcedHeight == 0 && resolution == 0)
        {
            long serverWidth = PropertySource.PropertyReader.getLong(profileReader, "DesiredHRes", 10, 0xFFFFFFFFL);
            long serverHeight = PropertySource.PropertyReader.getLong(profileReader, "DesiredVRes", 10, 0xFFFFFFFFL);

            if (serverWidth != 0xFFFFFFFFL && serverHeight != 0xFFFFFFFFL)
            {
                if (log != null) log.log("initilization - user setting says to use server supplied resolution, and server has supplied values");

                // Values that are non-positive or exceed int range fall back to 1024x768 so the
                // casts cannot wrap. For example, 0 by 1080 becomes 1024 by 768.
                if (serverWidth <= 0 || serverWidth > Integer.MAX_VALUE ||
                    serverHeight <= 0 || serverHeight > Integer.MAX_VALUE)
                {
                    serverWidth = 1024;
                    serverHeight = 768;
                }

                forcedWidth = (int) serverWidth;
                forcedHeight = (int) serverHeight;
            }
        }

        // Both dimensions must be positive. A single forced dimension is ignored and the display
        // path is used.
        if (forcedWidth > 0 && forcedHeight > 0)
        {
            if (log != null) log.log("initilization - using fixed values " + forcedWidth + "x" + forcedHeight);

            sizeCalculator = SessionSizeCalculator.Factory.createFixed(forcedWidth, forcedHeight);
        }
        else {
            final Rect bounds = displayProvider.getPhysicalBounds();
            final Point primary = displayProvider.getPrimaryPhysical();
            // With useScreenSize, the primary display's physical size, anchored at the origin,
            // replaces the physical bounds.
            final Rect initialBounds = useScreenSize ? new Rect(0, 0, primary.x, primary.y) : bounds;
            final Point size = new Point(initialBounds.width(), initialBounds.height());

            if(DeviceEdgeCase.isZebraWorkstation(SessionManager.getInstance().getContext())) {
                zebraEnable = () -> isEdgeCaseEnabled();
            }

            // The tracker is sized by the longer initial side, for example 2400 for a 1080 by 2400
            // display.
            sizeCalculator = SessionSizeCalculator.Factory.createSwitched(
                    SessionSizeCalculator.Factory.createOrientationTracker(orientationChangeSize, Math.max(size.x, size.y)),
                    zebraEnable,
                    new SessionSizeCalculator()
                    {
                        private final Point size = new Point(initialBounds.width(), initialBounds.height());
                        private Rect bounds = initialBounds;
                        private BooleanFlag flag = new BooleanFlag();
                        private DisplayProvider.DisplayChangeListener listener =
                                () -> markDirty();

                        {
                            // Display changes only set the flag. New bounds are read lazily on the
                            // next width or height query.
                            displayProvider.addListener(listener);
                        }

                        // Rotation, updates and resets are ignored. Both getters return the most
                        // recently read display size whatever rotation is passed.
                        @Override
                        public void reset() { }

                        @Override
                        public void update(int rotation, int width, int height) {}

                        // Re-reads bounds the same way as the initial setup and then clears the
                        // flag, so several notifications between queries cost one refresh.
                        private void refreshIfDirty()
                        {
                            if (listener == null) return;
                            if (!flag.getAsBoolean()) return;

                            Rect bounds = displayProvider.getPhysicalBounds();
                            Point primary = displayProvider.getPrimaryPhysical();
                            bounds = useScreenSize ? new Rect(0, 0, primary.x, primary.y) : bounds;
                            this.bounds = bounds;
                            size.set(bounds.width(), this.bounds.height());
                            if (log != null) log.log("ModernSessionSizeCalculator:getUpdatedState " + displayProvider.toString());
                            flag.setValue(false);
                        }

                        private void markDirty()
                        {
                            flag.setValue(true);
                        }

                        @Override
                        public int getHeight(int rotation)
                        {
                            refreshIfDirty();
                            return size.y;
                        }

                        @Override
                        public int getWidth(int rotation)
                        {
                            refreshIfDirty();
                            return size.x;
                        }
                    });

            // Checked once at build time, not per query.
            if (!touchInputOrientationDisabled.getAsBoolean())
            {
                sizeCalculator = SessionSizeCalculator.Factory.createOffsetAware(sizeCalculator,
                        touchInputOrientationEnabled, rotation);
            }
        }

        // Applied on both paths. Logging goes on last, so it sits outermost around the cache.
        sizeCalculator = SessionSizeCalculator.Factory.createCached(sizeCalculator, historySize);
        sizeCalculator = SessionSizeCalculator.Factory.createLogging(sizeCalculator, log);

        return sizeCalculator;
    }

    // Switch condition used on Zebra workstations; always off.
    private static boolean isEdgeCaseEnabled()
    {
        return false;
    }
}
