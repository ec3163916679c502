/*
 * Negotiates the Thinwire display protocol for an ICA session and pumps its command bytes into a
 * TwTwoDriver. setStack must run first: it creates the diversion stream, resets the read mode and
 * wires the virtual-channel stream and winstation driver, which later init and command processing
 * depend on. At connection time addInitResponseData serialises two legacy capability blocks, an
 * extra cache block and a capability-list block. setCapabilityList then decides whether the TW2
 * disk cache stays on. Each processCommand call consumes one command, reading from either the live
 * channel or a DiversionStream, driven by a small read-mode state machine that divert and
 * completeObjectRead advance.
 */
package com.pelvaro.client.module.vd.thinwire;

import android.content.Context;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.DisplayQuery;
import com.pelvaro.client.module.vd.ResolutionChanger;
import com.pelvaro.client.module.vd.VDCapabilityList;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.IndexBitmap;
import com.pelvaro.client.module.vd.thinwire.two.H264SupportBase;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.client.module.wd.DiversionStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.capability.Capability;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.capability.TW2DiskCacheFixedCap;
import com.pelvaro.hdx.client.gui.GraphView;
import com.pelvaro.hdx.client.gui.SessionStatsOverlay;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.session.SessionStateEvent;
import com.pelvaro.hdx.client.session.SessionComponents;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.session.SessionStateListener;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import app.cas.events.CasEventHandler;

import app.featureflag.FeatureFlagManager;

import geometry.DimSize;

import store.StoreProfile;

/**
 * Virtual driver that sends display capabilities to the host, decodes its Thinwire stream, and can
 * resize the session on request.
 */
public final class ThinwireVirtualDriver extends VirtualDriver implements DisplayQuery, ResolutionChanger {
    // Thinwire maximum display dimensions
    private static final int TW_MAX_DISPLAY_WIDTH = 32768;
    private static final int TW_MAX_DISPLAY_HEIGHT = 32768;
    /**
     * Read-mode states for processCommand: NORMAL reads the channel, DIVERSION feeds the diversion
     * stream, RECOVERY reads the channel until completeObjectRead, and GET_DIVERSION replays from
     * the diversion stream.
     */
    private static final int DIVERSION_MODE = 1;
    private static final int RECOVERY_MODE = 2;
    private static final int GET_DIVERSION_MODE = 3;
    private static final int NORMAL_MODE = 0;
    private static final String MODULE_HOSTNAME = "VDTW30";
    private static final VirtualDriverParameters TW_MODULE_PARAMETERS = new VirtualDriverParameters("Thinwire", 1, 5, "CTXTW  ", 65536, 1, 1);
    /**
     * Width and height of the second, "maximum" capability block written by addInitResponseData
     * (8000x6000), independent of the real client resolution.
     */
    private static final int REPORTED_MAX_VRES = 6000;
    private static final int REPORTED_MAX_HRES = 8000;
    /**
     * Colour-depth bits; COLOR_CAP combines 24-bit and 16-bit (0x8 | 0x4 = 0xC) for the maximum
     * block.
     */
    private static final int CCAPS_16BIT = 0x4;
    private static final int CCAPS_24BIT = 0x8;
    private static final int CCAPS_8BPP = 0x2;
    private static final int CCAPS_4BPP = 0x1;
    private static final int COLOR_CAP = (CCAPS_24BIT | CCAPS_16BIT);
    /**
     * Graphics capability bits; writeThinwireCaps always ORs in COMPLEX_CURVES, RES_VARIABLE,
     * SSB_1BYTE_PP and PREFER_TW2, and adds PTRS_GT_32_BY_32 and SUPPORTS_RESTORE_POINTER only on
     * desktop-ready devices.
     */
    private static final int GCAPS_RES_VARIABLE = 256;
    private static final int GCAPS_BRUSH_GT_8_BY_8 = 16;
    private static final int GCAPS_COMPLEX_CURVES = 1;
    private static final int GCAPS_COMPLEX_CURVES_FILL = 2;
    private static final int GCAPS_PTRS_ANIMATED = 4;
    private static final int GCAPS_PTRS_GT_32_BY_32 = 8;
    private static final int GCAPS_ROP4_BITBLT = 128;
    private static final int GCAPS_BMPS_PRECACHED = 64;
    private static final int GCAPS_SS_BMP_FILE = 32;
    private static final int GCAPS_SSB_1BYTE_PP = 512;
    private static final int GCAPS_PREFER_TW2 = 2048;
    private static final int GCAPS_SUPPORTS_RESTORE_POINTER = 4096;
    /**
     * Written as a single byte in the extra capability block, right after the bitmap cache power.
     */
    private static final int DEFAULT_HANDLE_POWER = 14;
    /**
     * Persistent cache size from properties, never below 1 MiB; distinct from the local cacheSize
     * computed per resolution in addInitResponseData.
     */
    private int cacheSize;
    private int cacheMinBitmap;
    private String cachePath;
    /**
     * Overwritten by initialize: 24-bit only when DesiredColor is 8, otherwise 16-bit.
     */
    private int colorPref = CCAPS_24BIT;
    /**
     * Starts from the PersistentCacheEnabled property and is only ever narrowed by
     * setCapabilityList; it decides the last field of the extra capability block.
     */
    private boolean tw2DiskCacheCapable;
    private IcaSessionStack stack;
    private final GraphicsContext context = new GraphicsContext();
    private DiversionStream diversion;
    /**
     * Current read-mode state (see the *_MODE constants); reset to NORMAL_MODE by setStack.
     */
    private int readMode;
    private final TwTwoDriver twTwoDriver = new TwTwoDriver(context);
    private SessionStateListener stateListener;

    private String m_sessionSharingkey;

    // Window for Session Statistics
    private SessionStatsOverlay m_statsTw;


    private GraphView m_statsOpenGl;

    private boolean m_bTwH264ModeEnabled;


    // Hold the current session size: it is updated whenever the display size changes,
    // so resolution change requests can be compared against it
    private final DimSize currentSessionSize = new DimSize();

    // Did we tell the listeners -yet- that the session has completed connecting?
    private boolean sentConnectionComplete = false;

    public ThinwireVirtualDriver() {
        super(TW_MODULE_PARAMETERS);
    }

    public void setContext(Context context) {
        twTwoDriver.setAndroidContext(context);
    }

    /**
     * Clamps in place, each axis independently; e.g. 40000x1080 becomes 32768x1080.
     */
    public static void ClampSessionResolutionToMaximums(DimSize resolution) {
        // Clip to the maximum supported display size
        resolution.setSize(Math.min(resolution.getWidth(), TW_MAX_DISPLAY_WIDTH),
                Math.min(resolution.getHeight(), TW_MAX_DISPLAY_HEIGHT));
    }

    /**
     * Scales cache bytes with pixel count in four bands, then shrinks it on non-ARM devices at API
     * level 32 or below. Example: 1920x1080 = 2073600 pixels, above 512000, so cache = 2073600.
     * Rounding gives 2072576 on ARM; on x86 it is 2073600 - 256000 = 1817600, which rounds to
     * 1816576.
     */
    private int defaultLargeCacheSize(DimSize resolution) {
        int cache;

        int maxP = resolution.getWidth() * resolution.getHeight();
        final int K512 = 512000;
        final int K256 = 256000;
        final int K120 = 122880;
        //
        if (maxP <= K120)
            cache = Math.max((int) (2.5 * maxP + 0.5), 102400);
        else if (maxP <= K256)
            cache = Math.max(2 * maxP, 307200);
        else if (maxP <= K512)
            cache = Math.max((int) (1.5 * maxP + 0.5), K512);
        else
            cache = Math.max(maxP, 768000);
        //
        int apiLevel = StoreProfile.forStore(stack.getContext()).getApiLevel();
        // Needs stack, so setStack must have been called before any capability block is written.
        if (!DeviceUtils.isArmDevice() && apiLevel <= 32) {
            // prevent too much heap growth for x86 devices
            if (cache > K256)
                cache -= K256;
            else if (cache > K120)
                cache -= K120;
            else
                cache = 16384;
        }
        // Rounds down to a multiple of 2048; e.g. 320x240 gives 192000, which becomes 190464.
        return cache & ~0x7FF;
    }

    /**
     * Fires the connected event (state 3) at most once. If no listener is registered yet, the flag
     * stays false, so a later command 144 can still deliver it.
     */
    private void notifyConnectionComplete() {
        if (sentConnectionComplete) {
            return;
        }
        if (stateListener == null) {
            return;
        }
        SessionStateEvent event = new SessionStateEvent(this, 3);
        stateListener.onStateChanged(event);
        sentConnectionComplete = true;
    }

    /**
     * Command 131 aborts with UnsupportedTwVersion before the TW2 driver sees it. Command 144 is
     * forwarded first and only then reported as connection complete.
     */
    private void processNextCmd(byte cmdByte) throws IOException, UnsupportedTwVersion {
        int cmd = cmdByte & 0xff;
        if (cmd == 131) {
            throw new UnsupportedTwVersion();
        }
        if (cmd != 144) {
            twTwoDriver.processNextCmd(cmdByte);
        } else {
            // command 144 also signals that the connection is complete
            twTwoDriver.processNextCmd(cmdByte);
            notifyConnectionComplete();
        }
    }

    public void addExternalDataSource(ThinwireDataSource data) {
        twTwoDriver.addExternalDataSource(data);
    }

    /**
     * The first block uses the clamped resolution, replaced by the dimensions of the preferred
     * H.264 config. The second uses the fixed 8000x6000 maximum with both colour depths. The extra
     * block and capability list follow.
     */
    @Override
    public void addInitResponseData(final OffsetPatchStream os) {
        DimSize clientResolution = stack.getDisplayConfig();

        LogHelper.logInfo(10L, "TW VD_C2H: Initial session resolution: " + clientResolution.getWidth() + "x" + clientResolution.getHeight());

        ClampSessionResolutionToMaximums(clientResolution);

        LogHelper.logInfo(10L, "TW VD_C2H: Requested resolution after clamping to maximum: " + clientResolution.getWidth() + "x" + clientResolution.getHeight());

        H264SupportBase.TwH264Config h264Config = twTwoDriver.GetPreferredTwH264Config(clientResolution);

        clientResolution.copyFrom(h264Config.getDimSize());

        LogHelper.logInfo(10L, "TW VD_C2H: Client is requesting a session resolution of " + clientResolution.getWidth() + "x" + clientResolution.getHeight());

        int cacheSize = defaultLargeCacheSize(clientResolution);
        OffsetPatchStream capsOS = new OffsetPatchStream();

        writeThinwireCaps(capsOS, clientResolution, cacheSize, colorPref);

        byte[] caps = capsOS.toByteArray();
        os.write(caps, 0, caps.length);

        // bitmap cache size derived from the total cache size and the preferred color depth
        int bitmapCache = cacheSize / 4;
        switch (colorPref) {
            case CCAPS_16BIT:
                bitmapCache *= 2;
                break;
            case CCAPS_24BIT:
                bitmapCache *= 3;
                break;
        }

        DimSize max = new DimSize(REPORTED_MAX_HRES, REPORTED_MAX_VRES);
        OffsetPatchStream os2 = new OffsetPatchStream();
        // For 8000x6000 on ARM this is 48000000 rounded to 47998976. This value, not the client
        // one, goes into the extra block.
        int cacheSize2 = defaultLargeCacheSize(max);
        writeThinwireCaps(os2, max, cacheSize2, COLOR_CAP);

        byte[] caps2 = os2.toByteArray();
        os.write(caps2, 0, caps2.length);

        writeThinwireCapsExtra(os, cacheSize2, bitmapCache);
        writeThinwireCapabilityBlocks(os, h264Config);
    }

    @Override
    public void addSessionStateListener(SessionStateListener stateListener) {
        // Only one listener is supported; registering a second throws.
        if (this.stateListener != null) {
            throw new IllegalStateException();
        }
        this.stateListener = stateListener;
    }

    /**
     * Called once object recovery is complete. It switches the TW2 input to the diversion stream
     * so processCommand replays buffered data in GET_DIVERSION_MODE.
     */
    public void completeObjectRead() {
        if (readMode == RECOVERY_MODE) {
            twTwoDriver.switchInputStream(diversion);
            readMode = GET_DIVERSION_MODE;
        }
    }

    /**
     * Sets the diversion up with the live stream, a recovery marker built from the object number
     * and offset halves, and the cache file. If a replay was in progress, input goes back to the
     * live channel first. Either way, the following commands are fed to the diversion.
     */
    public void divert(File objCache, int objNum, int objOffsetLo, int objOffsetHi) throws IOException {
        byte[] recoveryMarker = twTwoDriver.getRecoveryMarker(objNum, objOffsetLo, objOffsetHi);
        try {
            diversion.initialize(vStream, recoveryMarker, objCache);
        } catch (ClassCastException e) {
        }
        if (readMode == GET_DIVERSION_MODE) {
            twTwoDriver.switchInputStream(vStream);
        }
        readMode = DIVERSION_MODE;
    }

    /**
     * When the analytics feature flag is on (default true), it reports session end with a
     * timestamp string. It then closes the TW2 driver and diversion and releases the bitmap client
     * counts taken in driverStart.
     */
    @Override
    protected final void driverShutdown() {
        String sType;
        CasEventHandler casEventHandler = new CasEventHandler();
        //CAS Analytics
        sType = HdxUtil.getTimestampMillis();
        if (FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_analytics_ws", Boolean.TRUE)) {
            casEventHandler.sendSessionEnd(stack.isCapabilityEnabled(), stack.getClientKey(), stack.getContext(), m_sessionSharingkey, sType);
        }//analytics end
        twTwoDriver.close();
        diversion.close();
        IndexBitmap.removeClient();
        DirectBitmap.removeClient();
    }

    @Override
    protected final void driverStart() {
        // The addClient calls pair with the removeClient calls in driverShutdown.
        twTwoDriver.open();
        IndexBitmap.addClient();
        DirectBitmap.addClient();
    }

    @Override
    public CapabilityList getCapabilityList() {
        CapabilityList capsList = new CapabilityList();
        capsList.addCapability(new TW2DiskCacheFixedCap());
        return capsList;
    }

    /**
     * Maps the context colour mode to bits per pixel; any unlisted mode gives 0.
     */
    public int getColorDepth() {
        switch (getColorMode()) {
            case 3:
                return 8;
            case 4:
                return 16;
            case 5:
                return 24;
            case 2:
                return 4;
            case 1:
                return 1;
        }
        return 0;
    }

    @Override
    public int getColorMode() {
        return context.getColorMode();
    }

    public GraphView getStatsOpenGl() {
        return m_statsOpenGl;
    }

    public SessionStatsOverlay getStatsTw() {
        return m_statsTw;
    }

    public boolean getThinwireInH264Mode() {
        return m_bTwH264ModeEnabled;
    }

    @Override
    public String getHostModuleName() {
        return MODULE_HOSTNAME;
    }

    /**
     * Each persistent-cache value is floored: size to 1 MiB (default 1 MiB), minimum bitmap to
     * 0x0809 (default 8201). The top-level PersistentCacheEnabled key wins, falling back to the
     * user/WFClient key, then false.
     */
    @Override
    public void initialize(PropertySource properties) {
        tw2DiskCacheCapable = PropertySource.PropertyReader.getBoolean(properties, "PersistentCacheEnabled", PropertySource.PropertyReader.getBoolean(properties, PropertySource.PropertyReader.buildKey("user", "WFClient", "PersistentCacheEnabled"), false));
        cacheSize = PropertySource.PropertyReader.getInt(properties, PropertySource.PropertyReader.buildKey("user", "WFClient", "PersistentCacheSize"), 10, 1024 * 1024);
        cacheSize = Math.max(cacheSize, 1024 * 1024);
        cacheMinBitmap = PropertySource.PropertyReader.getInt(properties, PropertySource.PropertyReader.buildKey("user", "WFClient", "PersistentCacheMinBitmap"), 10, 8201);
        cacheMinBitmap = Math.max(cacheMinBitmap, 0x0809);
        cachePath = properties.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "PersistentCachePath"));
        // DesiredColor defaults to 2, so only an explicit 8 selects 24-bit.
        if (PropertySource.PropertyReader.getInt(properties, "DesiredColor", 10, 2) != 8) {
            colorPref = CCAPS_16BIT;
        } else
            colorPref = CCAPS_24BIT;

        twTwoDriver.initialize(this, properties);

        // refresh rate
        int refreshRate = PropertySource.PropertyReader.getInt(properties, "RefreshRate", 10, 10);
        context.setRefreshRate(refreshRate);

        // session sharing key - get from properties.
        m_sessionSharingkey = properties.getProperty("SessionSharingKey");

    }

    /**
     * Reads and processes the next command, either from the virtual channel or from the diversion stream.
     */
    @Override
    protected final void processCommand() throws IOException, UnsupportedTwVersion {
        // RECOVERY_MODE has no case of its own and falls to default, reading the live channel
        // until completeObjectRead.
        switch (readMode) {
            case DIVERSION_MODE:
                // Each call hands the diversion one step; when it stops accepting, reading moves
                // to recovery.
                if (!diversion.accept()) {
                    readMode = RECOVERY_MODE;
                }
                break;
            case GET_DIVERSION_MODE:
                if (diversion.restoring()) {
                    try {
                        processNextCmd(diversion.readByte());
                    } catch (EOFException e) {
                        readMode = NORMAL_MODE;
                        twTwoDriver.switchInputStream(vStream);
                        diversion.close();
                    }
                } else {
                    // When nothing is being restored, it switches back immediately and still
                    // processes one live command in the same call.
                    readMode = NORMAL_MODE;
                    twTwoDriver.switchInputStream(vStream);
                    diversion.close();
                    processNextCmd(vStream.readByte());
                }
                break;
            default:
                processNextCmd(vStream.readByte());
        }
    }

    @Override
    public void setCapabilityList(CapabilityList capsList) {
        // The disk cache stays on only if the host lists the TW2 disk cache capability, the
        // property enabled it and the TW2 driver accepts the path and sizes. A SecurityException
        // turns it off.
        if (capsList != null && capsList.getCapability(Capability.CAPABILITY_TW2_DISK_CACHE) != null) {
            if (tw2DiskCacheCapable) {
                try {
                    tw2DiskCacheCapable = twTwoDriver.setDiskCacheEnabled(cachePath, cacheSize, cacheMinBitmap);
                } catch (SecurityException e) {
                    tw2DiskCacheCapable = false;
                }
            }
        } else {
            tw2DiskCacheCapable = false;
        }
    }

    @Override
    public void setDisplay(SessionComponents stack) {
        // The base class runs first; the TW2 driver then draws on the session's display.
        super.setDisplay(stack);
        twTwoDriver.setCanvas(stack.display);
    }

    /**
     * Records the new size so setResolution can skip redundant requests, then resizes the display.
     */
    void updateSessionSize(int canvasWidth, int canvasHeight) {
        currentSessionSize.setSize(canvasWidth, canvasHeight);

        display.display.setSize(canvasWidth, canvasHeight);
    }

    @Override
    public void setResolution(DimSize resolution, boolean applyToServer) {
        LogHelper.logInfo(32768L, "ThinwireVirtualDriver.setResolution(" + resolution.getWidth() + "x" + resolution.getHeight() + ").  currentSessionSize: " + currentSessionSize.getWidth() + "x" + currentSessionSize.getHeight());

        // A change is requested when forced, or when the size differs from the last one recorded
        // by updateSessionSize.
        if (applyToServer || !resolution.equals(currentSessionSize)) {
            try {
                twTwoDriver.requestResolutionChange(resolution);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Must run before initialize-time use of the stack and before processCommand. It creates the
     * diversion stream, resets the read mode, and binds the TW2 driver to the channel stream and
     * winstation driver, throwing if the driver rejects the WD.
     */
    @Override
    public void setStack(IcaSessionStack stack) {
        super.setStack(stack);
        this.stack = stack;
        diversion = new DiversionStream();
        twTwoDriver.setSessionInfo(getSessionInfo());
        readMode = NORMAL_MODE;
        WinstationDriver wd = stack.getWinstationDriver();
        twTwoDriver.setInputStream(vStream);
        if (!twTwoDriver.setWinstationDriver(wd)) {
            throw new IllegalStateException("Problem setting WD on " + twTwoDriver.getClass().getName());
        }
    }

    public void setStats(SessionStatsOverlay statsTw, GraphView statsOpenGl) {
        m_statsTw = statsTw;
        m_statsOpenGl = statsOpenGl;
    }

    public void setThinwireInH264Mode(boolean bTwH264ModeEnabled) {
        m_bTwH264ModeEnabled = bTwH264ModeEnabled;
    }

    /**
     * Serialises the TW2 VD capabilities, size first, into a separate buffer so its byte length
     * can be written as a 16-bit prefix before the data is added.
     */
    private void writeThinwireCapabilityBlocks(OffsetPatchStream os, H264SupportBase.TwH264Config videoConfig) {
        OffsetPatchStream bs = new OffsetPatchStream();
        twTwoDriver.getVDCapabilities(videoConfig).writeCapabilities(bs, VDCapabilityList.Format.SIZE_FIRST);
        // Write the block size and capabilities data
        byte[] capArray = bs.toByteArray();
        LittleEndianCodec.writeInt16(os, capArray.length);
        os.addShortFixup(capArray);
    }

    /**
     * Layout: 36 zero bytes, then eight 32-bit fields (max width, block cache size, zeros,
     * persistent cache size, minimum bitmap, 0, 8). Then cache power, 0, handle power, 0 as bytes,
     * the entry count, and the disk-cache height limit.
     */
    private void writeThinwireCapsExtra(OffsetPatchStream os, int cacheSize, int bitmapCache) {
        // write 18 * 2 zero bytes
        for (int z = 0; z < (18 * 2); z++)
            os.write(0);

        LittleEndianCodec.writeInt32(os, TW_MAX_DISPLAY_WIDTH);

        LittleEndianCodec.writeInt32(os, cacheSize);
        LittleEndianCodec.writeInt32(os, 0);
        LittleEndianCodec.writeInt32(os, 0);
        LittleEndianCodec.writeInt32(os, this.cacheSize);
        LittleEndianCodec.writeInt32(os, cacheMinBitmap);   // persistent cache bitmap minimum size
        LittleEndianCodec.writeInt32(os, 0);
        LittleEndianCodec.writeInt32(os, 8);

        // bit length of the bitmap cache size plus one; 31 for sizes of 0 or 1
        int cachePower;
        // Example: 1554432 has bit length 21, so cachePower is 22 and maxCacheEntries is 4194304 /
        // 12 = 349525.
        if (bitmapCache > 1) {
            cachePower = 1;
            for (; bitmapCache > 0; bitmapCache >>>= 1) {
                cachePower++;
            }
        } else {
            cachePower = 31;
        }

        int maxCacheEntries = (1 << cachePower) / 12;

        os.write(cachePower);
        os.write(0);
        os.write(DEFAULT_HANDLE_POWER);
        os.write(0);
        LittleEndianCodec.writeInt32(os, maxCacheEntries);

        // hires index cache diskcache height limit
        LittleEndianCodec.writeInt32(os, tw2DiskCacheCapable ? cacheMinBitmap : 0);
    }

    /**
     * Uses the resolution-derived cache size and the configured colour preference.
     */
    public void writeThinwireCaps(OffsetPatchStream os, DimSize clientResolution) {
        writeThinwireCaps(os, clientResolution, defaultLargeCacheSize(clientResolution), colorPref);
    }

    /**
     * Layout: byte 2, byte 0, 16-bit max width, 32-bit cache size, 32-bit graphics caps, 16-bit
     * colour preference and two zero bytes. Then come the bitmap width/height (each capped at
     * 32768) via addShortFixup, and a 16-bit 1.
     */
    private void writeThinwireCaps(OffsetPatchStream os, DimSize clientResolution, int cacheSize, int colorPreference) {
        // maximum bitmap size reported for the client resolution
        int maxBitmapSize = TW_MAX_DISPLAY_WIDTH;

        os.write((byte) 2);
        os.write(0);

        // Write max screen width
        LittleEndianCodec.writeInt16(os, TW_MAX_DISPLAY_WIDTH);

        // write cache size 4
        LittleEndianCodec.writeInt32(os, cacheSize);

        // Write supported reported caps
        int extendedCaps = (GCAPS_COMPLEX_CURVES | GCAPS_RES_VARIABLE | GCAPS_SSB_1BYTE_PP | GCAPS_PREFER_TW2);
        if (DeviceUtils.isDesktopReady()) {
            extendedCaps |= (GCAPS_PTRS_GT_32_BY_32 | GCAPS_SUPPORTS_RESTORE_POINTER);
        }

        LittleEndianCodec.writeInt32(os, extendedCaps);

        // Write the color depth preference (see CCAPS_xxx)
        LittleEndianCodec.writeInt16(os, colorPreference);
        os.write(0);
        os.write(0);

        ByteArrayOutputStream heap = new ByteArrayOutputStream();

        LittleEndianCodec.writeInt16(heap, Math.min(clientResolution.getWidth(), maxBitmapSize));
        // and the maximum bitmap height
        LittleEndianCodec.writeInt16(heap, Math.min(clientResolution.getHeight(), maxBitmapSize));

        os.addShortFixup(heap.toByteArray());
        LittleEndianCodec.writeInt16(os, 1);
    }

    @Override
    public void toggleTwModeRequest() {
    }
}
