/*
 * Connects a remote session to the on-device UI by wiring a session host view, HID dispatcher,
 * viewport controller, size calculators and requesters, display monitoring, keyboard-layout sync
 * and USB focus forwarding. Call order matters: setSession must come first because initialize,
 * initSizing, createMobileController and onDisplayChanged all read the session. initialize builds
 * the viewport chain that createMobileController uses, and initSizing builds the display monitor
 * and size requester that the resize methods use. Sizes reported by the host go through
 * sessionManager, are posted to callerHandler and become resizeSession calls. Size requests go
 * through the throttled sizeManager and reach the session as DimSize messages. Forwarder objects
 * let the size listener and soft keyboard be handed out before their real targets are set.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.NotConnectedException;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.session.SessionSizeListener;
import com.pelvaro.hdx.client.util.BoolSupplier;
import com.pelvaro.hdx.client.util.IntSource;

import app.dex.DexHelper;
import display.DeviceUtils;
import app.featureflag.FeatureFlagManager;
import geometry.CursorPosition;
import geometry.DimSize;
import geometry.Rect2;
import app.input.InputChain;
import app.input.KeyMouseDispatcher;
import metrics.ScreenInfoProvider;
import app.logging2.Logger2;
import app.logging2.DisplayProvider;
import app.logging2.DisplayScreenManager;
import brirotia.BriroTiaManager;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import cursor.CursorLocation;
import render.RenderParams;

import java.util.concurrent.atomic.AtomicBoolean;

public class SessionUIConnector implements DisplayProvider.DisplayChangeListener {
    /**
     * Tag used for every Logger2 call this class makes under its own name.
     */
    private static String TAG = "SessionUIConnector";
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object; session resizes and the mobile controller's callbacks run there.
     */
    private final Handler callerHandler = new Handler();
    private final ViewportSource viewportSource;
    /**
     * Holds the last width and height pair; the methods are synchronized so a reader never sees a
     * width from one update paired with a height from another.
     */
    private final CursorLocation lastSize;
    private final CursorLocation sizeForwarder;
    private final ISoftKeyboard keyboardForwarder;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private KeyMouseDispatcher hidDispatcher;
    /**
     * Passed into the viewport chain only when the workspace hub feature flag is on.
     */
    private OneShotFlag inputState = new OneShotFlag();
    private SessionSizeListener sessionManager;
    private SessionSizeRequester sizeManager;
    private ScalingViewport.ViewportListener viewportListener = null;
    private CursorLocation sizeListener = null;
    private ViewportInputTracker viewportHandler;
    private ViewportController viewportController;
    private ViewportInfoView sessionHost;
    private SessionSizeCalculator sizeCalculator = null;
    private Session session = null;
    private RenderParams viewportInfoHolder = null;
    private BoolSupplier displaySizeProvider;
    private IMobileDeviceController mobileController;
    private DisplayProvider displayMonitor = null;
    private Context context;
    private KeyboardLayoutObserver inputMethodObserver;
    /**
     * Stays null until the first setFocused call, so attachUsbMonitor can tell "never reported"
     * apart from false.
     */
    private AtomicBoolean focused = null;
    private ISoftKeyboard softKeyboard = null;
    private CtxUsbMonitorClient usbMonitorClient;
    /**
     * Converted with String.valueOf to key every lookup in the USB monitor repository.
     */
    private int sessionId;

    /**
     * Both tasks capture the same BasicViewportSource that is stored in viewportSource, so
     * starting or stopping them affects the source that the HID dispatcher and size requester
     * read.
     */
    private final Runnable startTask;
    private final Runnable stopTask;

    public SessionUIConnector() {
        BasicViewportSource source = new BasicViewportSource();
        this.startTask = () -> startSource(source);
        this.stopTask = () -> stopSource(source);
        this.viewportSource = source;

        this.lastSize = new CursorLocation() {
            private int w;
            private int h;

            @Override
            public synchronized void moveTo(int selectionW, int selectionH) {
                w = selectionW;
                h = selectionH;
            }

            @Override
            public synchronized void getPosition(CursorPosition pos) {
                pos.set(w, h);
            }
        };

        // Forwards to whichever size listener is set at call time; until one is set, calls do
        // nothing and getPosition leaves pos untouched.
        this.sizeForwarder = new CursorLocation() {
            @Override
            public void moveTo(int w, int h) {
                if (sizeListener != null) {
                    sizeListener.moveTo(w, h);
                }
            }

            @Override
            public void getPosition(CursorPosition pos) {
                if (sizeListener != null) {
                    sizeListener.getPosition(pos);
                }
            }
        };

        // Handed to the mobile controller in place of softKeyboard, so a keyboard set later
        // through setSoftKeyboard is still reached; listeners added while none is set are dropped.
        this.keyboardForwarder = new ISoftKeyboard() {
            @Override
            public void addWhenHidden(StateListener listener) {
                if (softKeyboard != null)
                    softKeyboard.addWhenHidden(listener);
            }

            @Override
            public void addWhenShown(StateListener listener) {
                if (softKeyboard != null) {
                    softKeyboard.addWhenShown(listener);
                }
            }

            @Override
            public State getState() {
                if (softKeyboard != null) {
                    return softKeyboard.getState();
                }
                return State.GOING_DOWN; // no keyboard attached
            }


        };
    }

    /**
     * Passed as a supplier to KeyboardLayoutObserver, so the current stack is looked up on each
     * call; returns null while the session has no stack.
     */
    private ImeVirtualDriver getImeDriver() throws Exception {
        if (session.getCurrentStack() == null) return null;
        return session.getCurrentStack().getImeDriver();
    }

    /**
     * The last resizeSession argument is true when auto reconnect is on or the profile's
     * resolution property reads 0. For example, auto reconnect off with resolution 0 gives true,
     * and resolution 3 gives false.
     */
    private void applyViewport(int x, int y) {
        int res = PropertySource.PropertyReader.getInt(
                session.getConfig().getProfile(),
                ICAProfile.sessionResolutionKey,
                10,
                1);
        this.viewportHandler.resizeSession(0, 0, x, y,
                session.getConfig().isAutoReconnect() || res == 0);
    }

    /**
     * Defers the resize to callerHandler so it runs on that thread rather than on the thread that
     * reported the size.
     */
    private void postViewportChange(int aW, int aY) {
        callerHandler.post(() -> applyViewport(aW, aY));
    }

    /**
     * Runs as the USB-enabled callback registered by subscribeUsb. If a focus state was already
     * recorded, it is sent straight away so the new client starts with the current focus.
     */
    private void attachUsbMonitor() {

        usbMonitorClient = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(String.valueOf(sessionId));
        if (usbMonitorClient != null && focused != null) {
            usbMonitorClient.forwardFocusChangeEvent(focused.get());
        }
    }

    private static void startSource(BasicViewportSource source) {
        source.start();
    }

    private static void stopSource(BasicViewportSource source) {
        source.stop();
    }

    /**
     * Reads only the touch flag, and does so each time the supplier built in initSizing is
     * evaluated.
     */
    private static boolean checkDisplayFlag(SessionConfig config) {
        return config.isTouchEnabled();
    }

    /**
     * Used as the final sink of the size requester chain. A NotConnectedException is logged and
     * swallowed, so a size sent while disconnected is dropped, not retried.
     */
    private void sendSizeToSession(int width, int height, boolean restart, int waitTime, int waitInterval) {
        try {
            this.session.sendMessage(new DimSize(width, height), restart);
        } catch (NotConnectedException e) {
            Logger2.error(TAG, Logger2.stackTraceOf(e));
        }
    }

    /**
     * Needs both the keyboard sync feature flag (default on) and the profile's keyboard sync
     * property (default off). The observer watches the selected input method subtype setting,
     * including descendant URIs, and release unregisters it.
     */
    private void setupInputMethodObserver() {
        boolean isFeatureEnabled = FeatureFlagManager.getInstance().isFeatureEnabled(context.getString(R.string.keyboardSyncFeatureFlag), true);

        if (isFeatureEnabled && PropertySource.PropertyReader.getBoolean(
                session.getConfig().getProfile(),
                ICAProfile.keyboardSyncKey,
                false)) {
            inputMethodObserver = new KeyboardLayoutObserver(context,
                    getMainHandler(),
                    this::getImeDriver);
            context.getContentResolver()
                    .registerContentObserver(
                            Settings.Secure.getUriFor("selected_input_method_subtype"), true, inputMethodObserver);
        }
    }

    /**
     * Sends the stored AtomicBoolean value, which setFocused updates before calling here. While no
     * USB client is attached nothing is sent, and attachUsbMonitor delivers the stored value
     * later.
     */
    private void forwardFocus(boolean focused) {
        if (usbMonitorClient != null) {
            Logger2.info("CtxUsb", "Focus api called and result is " + focused);
            usbMonitorClient.forwardFocusChangeEvent(this.focused.get());
        }
    }

    public BoolSupplier getDisplaySizeProvider() {
        return displaySizeProvider;
    }

    public SessionSizeCalculator getSizeCalculator() {
        return sizeCalculator;
    }

    public SessionSizeListener getSessionManager() {
        return sessionManager;
    }

    public SessionSizeRequester getSizeManager() {
        return sizeManager;
    }

    public Runnable getStartTask() {
        return startTask;
    }

    public Runnable getStopTask() {
        return stopTask;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public RenderParams getViewportInfoHolder() {
        return viewportInfoHolder;
    }

    public ViewportController getViewportController() {
        return viewportController;
    }

    /**
     * Returns the forwarder rather than sizeListener, so callers holding it follow later
     * setSizeListener calls.
     */
    public CursorLocation getSizeListener() {
        return sizeForwarder;
    }

    /**
     * Does nothing without a DexHelper instance. Otherwise it stores the flag as the config's
     * ready state, then resizes to the display bounds when entering fullscreen or re-requests the
     * current viewport size when leaving.
     */
    public void setFullscreen(boolean fullscreen) {
        boolean hasDex = DexHelper.getInstance() != null;
        if (hasDex) {
            session.getConfig().setReady(fullscreen);
            DexHelper.getInstance().setDexMode(fullscreen);
            if (fullscreen) {
                resizeToDisplay();
            } else {
                applyCurrentViewport();
            }
        }
    }

    /**
     * Requires setSession first, because it installs the HID dispatcher on the session and reads
     * its profile for keyboard sync.
     */
    public void initialize(final ViewportInfoView sessionHost, final BoolSupplier displaySizeProvider, Context context) {
        this.context = context;
        this.sessionHost = sessionHost;
        this.displaySizeProvider = displaySizeProvider;
        // session size changes are applied on callerHandler
        sessionManager = SessionSizeListener.LoggingSizeListeners.withLogging(
                this::postViewportChange,
                LogHelper.createLogger(4, 32768L, "SessionSizeListener."));

        // The host reports size changes through sessionManager, which ends in postViewportChange.
        this.sessionHost.setSessionCallback(sessionManager);
        this.sessionHost.attachRenderer(this.sessionHost.getGestureState());

        hidDispatcher = new KeyMouseDispatcher(this.viewportSource, this.sessionHost);
        // The session receives a logging wrapper, while getHidDispatcher returns the unwrapped
        // dispatcher.
        this.session.setHidDispatcher(InputChain.InputChainLogger.wrapWithLogging(this.hidDispatcher,
                LogHelper.createLogger(4, 524288L, "HidDispatcher.")));

        // Updates the host view and the info holder before notifying any external listener;
        // viewportInfoHolder is read at call time and is assigned later in this method.
        ScalingViewport.ViewportListener callback = new ScalingViewport.ViewportListener() {
            @Override
            public void onViewportChanged(ViewportInfo viewportInfo, CursorPosition size) {
                sessionHost.setViewport(viewportInfo);
                viewportInfoHolder.setViewportInfo(viewportInfo);

                if (viewportListener != null)
                    viewportListener.onViewportChanged(viewportInfo, size);
            }

            // Always returns true; the external listener is called but its answer does not affect
            // the result.
            @Override
            public boolean canUpdate(CursorPosition size) {
                if (viewportListener != null)
                    viewportListener.canUpdate(size);
                return true;
            }
        };

        // With the flag on, which is the default, an override layer driven by inputState sits
        // between the completion check and logging; otherwise the chain is the same without it.
        if (FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_workspace_hub", true)) {
            viewportController = ViewportController.ViewportControllers.withLogging(
                    ViewportController.ViewportControllers.withOverride(
                            ViewportController.ViewportControllers.withCompletionCheck(
                                    ScalingViewport.create(
                                            callback,
                                            5,
                                            20,
                                            100),
                                    displaySizeProvider),
                            this.inputState),
                    LogHelper.createLogger(4, 32768L, "IViewportController."));
        } else {
            viewportController = ViewportController.ViewportControllers.withLogging(
                    ViewportController.ViewportControllers.withCompletionCheck(
                            ScalingViewport.create(
                                    callback,
                                    5,
                                    20,
                                    100),
                            displaySizeProvider),
                    LogHelper.createLogger(4, 32768L, "IViewportController."));
        }

        // Wraps the finished controller chain; applyViewport and the mobile controller both resize
        // through it.
        viewportHandler = new ViewportInputTracker(viewportController);

        // A plain unsynchronized holder that the viewport callback fills and applyCurrentViewport
        // reads.
        setViewportInfoHolder(new RenderParams() {
            ViewportInfo viewportInfo;

            @Override
            public ViewportInfo getViewportInfo() {
                return viewportInfo;
            }

            @Override
            public void setViewportInfo(ViewportInfo viewportInfo) {
                this.viewportInfo = viewportInfo;
            }
        });
        setupInputMethodObserver();

    }

    /**
     * Registers attachUsbMonitor to run when USB is enabled for this session; reinitUsb registers
     * it again.
     */
    public void subscribeUsb() {
        CtxUsbMonitorClientRepository.subscribeToUsbEnabledEventFor(
                String.valueOf(sessionId),
                this::attachUsbMonitor);
    }

    /**
     * Requires initSizing. The monitor is refreshed before the bounds are read so the request uses
     * current values; for example, bounds of 1920x1080 become requestSize(1920, 1080, true, 0, 0).
     */
    void resizeToDisplay() {
        displayMonitor.refresh();
        Rect resolution = displayMonitor.getLogicalBounds();

        sizeManager.requestSize(
                resolution.width(),
                resolution.height(),
                true, 0, 0);

        DexHelper.getInstance().launchOnDefaultDisplay();
    }

    /**
     * The client is fetched before the session's enablers are purged, and the observer is
     * unregistered only if setupInputMethodObserver created one.
     */
    public void release() {
        if (inputMethodObserver != null) {
            context.getContentResolver().unregisterContentObserver(inputMethodObserver);
        }
        CtxUsbMonitorClient client = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(String.valueOf(sessionId));
        CtxUsbMonitorClientRepository.purgeUsbEnablersFor(String.valueOf(sessionId));
        if (client != null) {
            client.destroyUsbClientMonitor();
        } else {
            Logger2.info("CtxUsb", "USB Client Monitor is null in Session client OnDestroy");
        }
        BriroTiaManager.reset();
    }

    /**
     * Creates the AtomicBoolean on the first call and updates it on later calls, then forwards the
     * value to any attached USB client.
     */
    public void setFocused(boolean focused) {
        if (this.focused == null) {
            this.focused = new AtomicBoolean(focused);
        } else {
            this.focused.set(focused);
        }
        forwardFocus(focused);
    }

    public void reinitUsb() {
        subscribeUsb();
    }

    /**
     * Always applies the rectangle as the primary rect; only in dex mode does it also refresh the
     * display monitor and the flexible-screen viewport.
     */
    void applyDisplaySize(Boolean dexMode, int width, int height) {
        DexHelper.applyPrimaryRect(new Rect(0, 0, width, height));
        if (dexMode) {
            displayMonitor.refresh();
            ReceiverViewFlexibleScreenActivity.refreshViewport();
        }
    }

    /**
     * initSizing registers this listener only when touch or ready is set. Both checks below return
     * early when the session or its config is missing, and the request uses the calculator's size
     * for argument 2 without restart.
     */
    @Override
    public void onDisplayChanged() {
        if (session == null) {
            Logger2.info(TAG, "onDisplayChanged invoked when engine is null.");
            return;
        }

        final SessionConfig sessionInfo = session.getConfig();
        if (sessionInfo == null) {
            Logger2.info(TAG, "onDisplayChanged invoked when engine's ctxSessionInfo null.");
            return;
        }

        final boolean isTouchViewEnabled = sessionInfo.isTouchEnabled();

        // Both flags are evaluated because the operator is the non-short-circuit or; the method
        // returns only when neither ready nor touch is set.
        if (!(sessionInfo.isReady() | isTouchViewEnabled)) {
            return;
        }

        sizeManager.requestSize(
                sizeCalculator.getWidth(2),
                sizeCalculator.getHeight(2),
                false, 0, 0);
    }

    /**
     * Reacts only when DeviceUtils reports Samsung desktop mode for the new configuration.
     */
    void onConfigChanged(Boolean dexMode, int width, int height, Configuration newConfig) {
        if (DeviceUtils.isSamsungDesktopMode(newConfig)) {
            applyDisplaySize(dexMode, width, height);
        }
    }

    /**
     * Requires setSession. Builds the display monitor and a logged, throttled size requester, then
     * chooses a calculator from the session flags.
     */
    public void initSizing(PropertySource propertySource,
                           WindowManager windowManager,
                           Rect2 displaySizeHolder,
                           BoolSupplier inputFlag,
                           BoolSupplier screenshotFlag,
                           Context context,
                           IntSource cameraPositionProvider,
                           Handler checkQRCodeHandler,
                           MediaRouter mediaRouter,
                           DisplayManager displayManager) {

        final SessionConfig sessionInfo = session.getConfig();

        // Evaluated lazily, so the calculator sees the config's touch flag at the time it asks.
        BoolSupplier touchOrReadyFlag = () -> SessionUIConnector.checkDisplayFlag(
                sessionInfo);

        this.displayMonitor = new DisplayScreenManager(context.getApplicationContext(), mediaRouter, displayManager);

        // The requester reads the shared viewport source and the screenshot flag, posts on
        // checkQRCodeHandler, and receives 500L as its throttle argument.
        setSizeManager(SessionSizeRequester.SessionSizeRequesters.throttled(
                SessionSizeRequester.SessionSizeRequesters.withLogging(
                        this::sendSizeToSession,
                        LogHelper.createLogger(4, 32768L, "SessionSizeManager.")
                ),
                getViewportSource(),
                checkQRCodeHandler,
                screenshotFlag,
                500L
        ));


        // With touch enabled the factory gets the negation of ready; for example, touch on and
        // ready on passes false.
        if (sessionInfo.isTouchEnabled() == true) {
            sizeCalculator = SessionSizeFactory
                    .create(propertySource,
                            inputFlag,
                            screenshotFlag,
                            touchOrReadyFlag,
                            ScreenInfoProvider.of(context).get(),
                            SessionSizeCalculator.Factory.getNavigationBarOffset(context.getResources()),
                            cameraPositionProvider,
                            !sessionInfo.isReady(), displayMonitor);

            this.displayMonitor.addListener(this);
        } else if (sessionInfo.isReady() == true) {
            sizeCalculator = SessionSizeFactory
                    .create(propertySource,
                            inputFlag,
                            screenshotFlag,
                            touchOrReadyFlag,
                            ScreenInfoProvider.of(context).get(),
                            SessionSizeCalculator.Factory.getNavigationBarOffset(context.getResources()),
                            cameraPositionProvider,
                            false, displayMonitor);

            this.displayMonitor.addListener(this);
        } else {
            sizeCalculator = SessionSizeCalculators
                    .createSessionSizeCalculator(
                            propertySource,
                            windowManager,
                            displaySizeHolder,
                            inputFlag,
                            screenshotFlag,
                            ScreenInfoProvider.of(context).get(),
                            SessionSizeCalculator.Factory.getNavigationBarOffset(context.getResources()),
                            cameraPositionProvider);
        }
    }

    public void setViewportListener(ScalingViewport.ViewportListener listener) {
        this.viewportListener = listener;
    }

    public void setSoftKeyboard(ISoftKeyboard keyboard) {
        this.softKeyboard = keyboard;
    }

    /**
     * Becomes the target of sizeForwarder and can be replaced at any time; null makes the
     * forwarder do nothing.
     */
    public void setSizeListener(CursorLocation sizeListener) {
        this.sizeListener = sizeListener;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setSizeManager(SessionSizeRequester sizeManager) {
        this.sizeManager = sizeManager;
    }

    public void setViewportInfoHolder(RenderParams viewportInfoHolder) {
        this.viewportInfoHolder = viewportInfoHolder;
    }

    /**
     * Requires initialize, since it uses viewportHandler and sessionHost, and requires the session
     * for its profile-derived display and input options. The controller posts on callerHandler
     * with 2000L as its timing argument.
     */
    public void createMobileController(MRVCInitializer mrvcInitializer) {
        this.mobileController = IMobileDeviceController.Impl.wrapWithLogging(
                mrvcInitializer.getMrvcCallbackHost().createDeviceController(
                        callerHandler,
                        2000L,
                        getViewportHandler(),
                        keyboardForwarder,
                        mrvcInitializer.getSoftKeyboardStateToMRVCKeyboardFlagsConverter(),
                        mrvcInitializer.getMrvcOnBindCommit(),
                        session.getConfig().isAutoReconnect(),
                        session.getConfig().getEngine().getDisplayOptions(session.getConfig().getProfile()),
                        session.getConfig().getEngine().getInputOptions(session.getConfig().getProfile())),
                LogHelper.createLogger(4, 16777216L, "MobileDeviceController."));

        this.sessionHost.setDeviceController(this.mobileController);
    }

    /**
     * Uses the last viewport reported through the callback built in initialize, requests that size
     * with restart, then asks DexHelper to finish the receiver activity.
     */
    void applyCurrentViewport() {
        ViewportInfo.ImmutableRect currentViewport =
                viewportInfoHolder.getViewportInfo().getViewportRect();

        sizeManager.requestSize(
                currentViewport.width(),
                currentViewport.height(),
                true, 0, 0);
        DexHelper.getInstance().finishReceiverActivity();
    }

    // region getters/setters only region

    public KeyMouseDispatcher getHidDispatcher() {
        return hidDispatcher;
    }

    /**
     * The same source is also read by the HID dispatcher and the throttled size requester.
     */
    public ViewportSource getViewportSource() {
        return viewportSource;
    }

    public OneShotFlag getInputState() {
        return inputState;
    }

    public ViewportInfoView getSessionHost() {
        return sessionHost;
    }

    public DisplayProvider getDisplayMonitor() {
        return displayMonitor;
    }

    public CursorLocation getLastSize() {
        return lastSize;
    }

    public Session getSession() {
        return session;
    }

    public ViewportInputTracker getViewportHandler() {
        return viewportHandler;
    }
    // endregion
}
