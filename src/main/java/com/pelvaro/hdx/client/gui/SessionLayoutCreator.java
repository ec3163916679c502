/*
 * Builds the whole in-session screen from one call to apply, which takes a tablet flag and returns
 * the root RelativeLayout. apply inflates the toolbar and wires its buttons to the host's display
 * flags and toolbar state. It then assembles the touch path (gesture listeners, then modifier-key
 * mapper, then event mapper), the size-change chain and the soft-keyboard chain, stacks the
 * overlays, and registers three renderers with the display flags. The fields layout, renderView,
 * keyboardController, keyboardHandler and orientation are filled during apply and read later by
 * the posted and listener callbacks. For that reason none of those callbacks is meant to run
 * before apply has assigned them.
 */
package com.pelvaro.hdx.client.gui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.twi.client.AppSwitchFeatureHandler;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.client.module.vd.usb.ui.CtxUsbButtonHelper;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.SessionSizeListener;
import com.pelvaro.hdx.client.util.Converter;
import com.pelvaro.hdx.client.util.FlagSet;
import com.pelvaro.hdx.client.util.IntSource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import analytics.AnalyticsTracker;
import cursor.CursorLocation;
import display.DeviceUtils;
import geometry.Rect2;
import app.input.InputEventSink;
import app.input.KeyMouseDispatcher;
import app.keyboard.modifier.ModifierKeyHandler;
import app.keyboard.modifier.ModifierToolbarController;
import receiver.latency.LatencyMonitor;
import app.logging2.Logger2;
import app.android.AndroidUtil;
import brirotia.BriroTiaManager;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import resources.DrawableIds;
import app.resources.LayoutIds;

/**
 * As a Converter from Boolean to RelativeLayout, it maps the tablet flag to a fully wired session
 * layout. Each apply call inflates a fresh view tree and re-registers every listener.
 */
class SessionLayoutCreator implements Converter<Boolean, RelativeLayout> {
    final boolean useLongPress;
    final ReceiverViewActivity host;
    final SessionStatsOverlay statsOverlay;
    final ViewFactory viewFactory;
    final Rect2 rect;
    final SessionSizeRequester sizeRequester;
    final SessionSizeCalculator sizeCalculator;
    final PropertySource properties;
    final Bitmap bitmap;
    final LatencyMonitor latencyMonitor;
    final GraphView graphView;
    final boolean noSoftKeyboard;
    /**
     * Stays at the int default of 0 until the end of apply copies the current configuration
     * orientation. onDisplayFlagsChanged passes it to the size calculator.
     */
    int orientation;
    /**
     * Assigned from the ReceiverView root partway through apply. The USB button setup posted from
     * subscriptions and notifyLayoutListeners read it later.
     */
    RelativeLayout layout;
    View renderView;
    /**
     * Receives onAttach from resetKeyboard and onDetach after Enter or Space is released in
     * handleKey.
     */
    BaseImeConnection keyboardController;
    /**
     * The combined keyboard chain built by createKeyboardChain. handleKey and onKeyboardClick
     * dereference it, so key handling assumes apply has completed.
     */
    SoftKeyboardController keyboardHandler;
    final RenderLifecycle secondRenderer;
    /**
     * Set to true only by a SUCCEEDED reconnect status. No code here ever sets it back to false
     * after the constructor.
     */
    boolean connected;
    /**
     * True from a STARTED reconnect status until FAILED or SUCCEEDED arrives.
     */
    boolean reconnecting;

    SessionLayoutCreator(
            ReceiverViewActivity host,
            SessionStatsOverlay statsOverlay,
            GraphView graphView,
            ViewFactory viewFactory,
            Rect2 rect,
            SessionSizeRequester sizeRequester,
            SessionSizeCalculator sizeCalculator,
            RenderLifecycle secondRenderer,
            PropertySource properties,
            boolean useLongPress,
            Bitmap bitmap,
            LatencyMonitor latencyMonitor,
            boolean noSoftKeyboard) {
        super();
        this.host = host;
        this.statsOverlay = statsOverlay;
        this.graphView = graphView;
        this.viewFactory = viewFactory;
        this.rect = rect;
        this.sizeRequester = sizeRequester;
        this.sizeCalculator = sizeCalculator;
        this.secondRenderer = secondRenderer;
        this.properties = properties;
        this.useLongPress = useLongPress;
        this.bitmap = bitmap;
        this.latencyMonitor = latencyMonitor;
        this.noSoftKeyboard = noSoftKeyboard;
        connected = false;
        // Starts as a no-op so that apply can run stopCallback unconditionally before attaching
        // renderers. On later apply calls it holds the Runnable returned by the previous
        // attachRenderer.
        stopCallback = () -> noOp();
    }

    private static void noOp() {}

    private Runnable stopCallback;

    /**
     * Hands the session id, as a string, to the USB helper together with the current layout field
     * and the shared long-press factory.
     */
    private void initUsbButton(View root, Converter<IntSource, View.OnLongClickListener> usbButtonFactory) {
        CtxUsbButtonHelper.initializeUsbButton(
                root,
                String.valueOf(host.session.getSessionId()),
                usbButtonFactory,
                layout,
                host.hubActivityProvider);
    }

    /**
     * Runs the setup as a message on the host's UI handler instead of inside the subscriber
     * callback, so layout is read when the message runs.
     */
    private void postInitUsbButton(View root, Converter<IntSource, View.OnLongClickListener> usbButtonFactory) {
        host.uiHandler.post(() -> initUsbButton(root, usbButtonFactory));
    }

    @Override
    public RelativeLayout apply(Boolean isTabletLayout) {
        // Picks between the tablet and phone toolbar resources. Everything else in apply works
        // with either one.
        int rootLayoutId = isTabletLayout ? LayoutIds.toolbarTablet : LayoutIds.toolbar;
        View root = viewFactory.createView(rootLayoutId);
        // Forces the toolbar visible only when the in-session menu is not hidden by settings.
        // Otherwise the inflated visibility is kept.
        if (!ReceiverConfigManager.getSettings().getHideInSessionMenu()) {
            root.setVisibility(View.VISIBLE);
        }

        // One factory is shared by all toolbar buttons. It turns an IntSource into a long-click
        // listener that shows a hint in the longPressHint view.
        Converter<IntSource, View.OnLongClickListener> usbButtonFactory = new LongPressValueDisplay(root.findViewById(R.id.longPressHint), host.uiHandler);
        // When USB is enabled for this session id, the button setup is posted to the UI handler.
        CtxUsbMonitorClientRepository.subscribeToUsbEnabledEventFor(
                String.valueOf(host.session.getSessionId()),
                () -> postInitUsbButton(root, usbButtonFactory));

        // The subscriber posts applyUsbButton, and completeIfEnabled is then called on the host
        // after the subscription is in place.
        BriroTiaManager.BriroTiaHelper.subscribe(() -> postApplyUsbButton(root, usbButtonFactory));
        BriroTiaManager.BriroTiaHelper.completeIfEnabled(host);

        AppSwitchFeatureHandler.INSTANCE.setSeamlessFeatureEnabler(new AppSwitcherFeatureListener(this, root));

        float density = host.getResources().getDisplayMetrics().density;

        // handle the touch mode
        ImageButton touchModeButton = root.findViewById(R.id.touchModeButton);
        // Uses a lambda rather than a ConstantInt, so each long press reads the hint from the
        // toolbar state and touch callback at that moment.
        touchModeButton.setOnLongClickListener(usbButtonFactory.apply(() -> getMouseModeValue()));

        // handle the toolbar button
        ImageButton toolbarButton = root.findViewById(R.id.toolbarButton);
        toolbarButton.setOnLongClickListener(usbButtonFactory.apply(new IntSource.ConstantInt(R.string.toolbarButtonHint)));

        // Every display-flag change updates the toolbar icon, may request a new session size, and
        // commits the flags.
        host.displayFlags.addChangeListener((newVal, oldVal) ->
                onDisplayFlagsChanged(toolbarButton, rect, sizeRequester, sizeCalculator, newVal, oldVal));

        // handle the zoom button
        ImageButton zoomButton = root.findViewById(R.id.zoomButton);
        zoomButton.setOnLongClickListener(usbButtonFactory.apply(
                new IntSource.ConstantInt(R.string.zoomButtonHint)));

        // Receives the zoom button so that keyboard state can affect it through the resize
        // handler.
        KeyboardButtonStateCallback keyboardStateCallback = new KeyboardButtonStateCallback(this, host.resizeHandler, zoomButton);

        View overlayView = DelegatingView.inflateWith(LayoutIds.viewportOverlay, viewFactory, keyboardStateCallback);
        // Published on the host so that host code such as the toolbar runnable can reach the same
        // overlay.
        host.overlayView = overlayView;

        ViewportChangeListener zoomListener = new ViewportChangeListener(this, overlayView);
        host.sessionCoordinator.setSizeListener(zoomListener);

        // This cursor location is shared by the pan toggle, the viewport callback, the gesture
        // forwarder and the toolbar gesture listener.
        CursorLocation cursorLocation = host.sessionCoordinator.getSizeListener();

        View.OnClickListener listener = v -> toggleViewportPan(overlayView, cursorLocation, v);

        // The configured click count and period choose between refreshLayout and the plain pan
        // toggle on the zoom button.
        zoomButton.setOnClickListener(ReceiverViewActivity.makeMultiTapListener(
                ReceiverConfigManager.getSettings().getStatsDisplayTwPointerButtonClickCount(),
                ReceiverConfigManager.getSettings().getStatsDisplayTwPointerButtonClickPeriodMilliseconds(),
                v -> refreshLayout(v),
                listener));

        // The toolbar button works the same way: the configured click count and period pick
        // between the test crash and toggleToolbar.
        toolbarButton.setOnClickListener(ReceiverViewActivity.makeMultiTapListener(
                ReceiverConfigManager.getSettings().getCrashTestClickCount(),
                ReceiverConfigManager.getSettings().getCrashTestClickPeriodMilliseconds(),
                v -> throwTestCrash(v),
                v -> toggleToolbar(overlayView, listener, v)));

        touchModeButton.setOnClickListener(v -> toggleTouchMode(v));

        // The blink overlay is 110 dp converted to pixels. With a density of 2.0 that gives (int)
        // 220.0 = 220 px.
        View blinkView = DelegatingView.inflateWith(LayoutIds.blinkOverlay, viewFactory,
                new BlinkLayout(host.resizeHandler, (int) (110.0F * density)));

        View patternLayout = viewFactory.createView(LayoutIds.patternOverlay);
        View patternView = patternLayout.findViewById(R.id.patternView);

        // Initialises the coordinator before the viewport listener is set and before the
        // controller and handler are fetched from it.
        host.sessionCoordinator.initialize(
                host.displayFlags,
                host.multiWindowSupplier,
                host.getApplicationContext());

        ViewportUpdateCallback viewportChangeListener = new ViewportUpdateCallback(this, overlayView, cursorLocation);

        host.sessionCoordinator.setViewportListener(viewportChangeListener);
        ViewportController scrollHelper = host.sessionCoordinator.getViewportController();
        final ViewportInputTracker viewportHandler = host.sessionCoordinator.getViewportHandler();

        // Toolbar-state changes drive the zoom reset, the scroll-mode event, a toast and the
        // touch-mode icon.
        host.toolbarState.addChangeListener((newVal, oldVal) ->
                onScrollModeChanged(scrollHelper, touchModeButton, newVal, oldVal));

        final boolean isTablet = isTabletLayout;
        // Magnifier side length in pixels. At density 3.0 a tablet gets 480 and a phone gets 330,
        // and both are scaled by 2.
        final int magnifierSize = (int) (density * (isTablet ? 160 : 110));

        final int magnifierScale = 2;
        int magnifierFrameId;
        if (isTablet) {
            magnifierFrameId = DrawableIds.magnifierFrameLarge;
        } else {
            magnifierFrameId = DrawableIds.magnifierFrame;
        }

        ScreenHolder sh = MagnifiedView.create(viewFactory,
                new MagnifiedView(host.resizeHandler, magnifierSize), host.displayFlags, magnifierScale, magnifierSize, magnifierFrameId);

        SoftKeyboardDelegate softKeyboardDelegate = new SoftKeyboardDelegate(this);
        host.sessionCoordinator.setSoftKeyboard(softKeyboardDelegate);

        View attachedkeyboardLayout;
        // The extended keyboard is inflated only when the profile enables it, and it defaults to
        // off.
        if (PropertySource.PropertyReader.getBoolean(properties,
                ICAProfile.extendedKeyboardEnabledKey,
                false)) {
            attachedkeyboardLayout = viewFactory.createView(LayoutIds.extendedKeyboard);
        } else {
            attachedkeyboardLayout = null;
        }
        if (attachedkeyboardLayout != null) {
            // Parses the key map as a base-10 long, defaulting to 0, and lays out the modifier
            // buttons from it.
            long keyboardMap = PropertySource.PropertyReader.getLong(properties, ICAProfile.extendedKeyboardMapKey,
                    10, 0L);
            ModifierKeyHandler.updateButtons(attachedkeyboardLayout, keyboardMap);
        }

        final KeyMouseDispatcher keyMouseDispatcher = host.sessionCoordinator.getHidDispatcher();
        GestureEventForwarder eventForwarder = new GestureEventForwarder(this, keyMouseDispatcher, cursorLocation);
        // Raw HID events go into the logging wrapper, then through the keyboard-aware listener,
        // and are then mapped by the modifier handler. The modifier handler may be given a null
        // extended layout and calls resetKeyboard through the lambda.
        final ModifierKeyHandler modifierKeyEventMapper = ModifierKeyHandler.create(
                viewportHandler.createKeyboardAwareListener(InputEventSink.InputEventSinkLogger.wrapWithLogging(eventForwarder,
                        LogHelper.createLogger(4, 524288L, "IAndroidHidDispatcher.")), host.displayFlags,
                        softKeyboardDelegate),
                attachedkeyboardLayout,
                () -> resetKeyboard());

        InputConnectionFactory inputConnectionFactory = new InputConnectionFactory(this, isTabletLayout);

        // Collects the fling and pan handlers, the overlays, the blink animation and a
        // display-width supplier in one gesture listener. The supplier is read lazily.
        ToolbarGestureListener toolbarGestureListener = new ToolbarGestureListener(this,
                FlingHandler.FlingHandlers.create(scrollHelper, host.uiHandler),
                PanHandler.PanHandlers.create(scrollHelper, host.sessionCoordinator.getViewportInfoHolder(), host.resizeHandler, overlayView),
                cursorLocation, overlayView, blinkView, patternView, AnimationUtils.loadAnimation(host, R.anim.blink),
                () -> getDisplayWidth(), overlayView);

        CustomGestureDetector.TwoFingerGestureListener twoFingerGestureListener = CustomGestureDetector
                .withTwoFingerLogging(
                        toolbarGestureListener,
                        LogHelper.createLogger(4, 524288L, "GestureDetector."));
        ScaleGestureDetector.OnScaleGestureListener scaleGestureListener;
        // With pinch zoom disabled, a no-op listener replaces ScaleListener, so scale gestures
        // never reach scrollHelper.
        if (host.pinchZoomDisabled) {
            scaleGestureListener = CustomGestureDetector.NO_OP_SCALE_LISTENER;
        } else {
            scaleGestureListener = CustomGestureDetector
                    .withScaleLogging(
                            new ScaleListener(scrollHelper, host.resizeHandler, overlayView),
                            LogHelper.createLogger(4, 524288L, "ScaleGestureDetector."));
        }
        final int scrollValue = ReceiverConfigManager.getSettings().getGestureThreshold();
        // The long-press time is 100 when useLongPress is set and -1 otherwise. The detector also
        // gets distinct-multitouch support from the package manager and a right-click edge-case
        // flag.
        TouchInterceptGestureDetector touchListener = new TouchInterceptGestureDetector(this, host,
                modifierKeyEventMapper,
                twoFingerGestureListener,
                scaleGestureListener,
                host.displayFlags,
                overlayView, modifierKeyEventMapper,
                host.toolbarState, scrollValue, useLongPress ? 100 : -1,
                host.getPackageManager()
                        .hasSystemFeature("android.hardware.touchscreen.multitouch.distinct"), DeviceEdgeCase.EDGE_CASES.contains(":FixRightClick:"),
                overlayView, blinkView);

        InputListener eventMapper = InputListener.InputLogger.wrapWithLogging(touchListener,
                LogHelper.createLogger(4, 524288L, "IEventMapper."));

        SessionSizeListener sessionSizeListener = host.sessionCoordinator.getSessionManager();

        SystemSoftKeyboard.KeyboardFlags keyboardFlags = new SystemSoftKeyboard.KeyboardFlags();
        // The size-listener chain starts from WindowLayoutListener. It shares keyboardFlags with
        // the GatedSoftKeyboard built further down.
        SizeListener sizeChangeListener = new WindowLayoutListener(this, keyboardFlags, scrollHelper);

        // Wrapping order matters: the scaled listener wraps the base one, the zero-inset listener
        // wraps that, and logging is always outermost.
        if (statsOverlay != null) {
            sizeChangeListener = new ScaledLayoutListener(this, sizeChangeListener);
        }

        if (graphView != null) {
            sizeChangeListener = new ZeroInsetLayoutListener(this, sizeChangeListener);
        }

        final SizeListener dimensionalSizeChangeListener =
                SizeListener.LoggingSizeChangeListener.withLogging(
                        sizeChangeListener,
                        LogHelper.createLogger(4,
                                32768L,
                                "ViewOnSizeChangedListener."));

        // handle the key listeners
        View.OnKeyListener baseKeyListener = (v, keyCode, event) -> handleKey(properties, v, keyCode, event);

        final View.OnKeyListener keyListener = TouchInputHandler.wrapKeyListener(baseKeyListener);

        // The ReceiverView host supplies the root layout, the render view, the IME holder and the
        // primary renderer used below.
        final ReceiverView.ReceiverHost receiverHost = ReceiverView.create(
                viewFactory,
                inputConnectionFactory,
                host.displayFlags,
                host.sessionCoordinator.getViewportInfoHolder(),
                eventMapper,
                dimensionalSizeChangeListener,
                host.eventHub);
        layout = receiverHost.getRoot();
        // Children added later are drawn above earlier ones, so the stacking from bottom to top is
        // magnifier, viewport overlay, blink, then pattern.
        layout.addView(sh.getContainer());
        layout.addView(overlayView);
        layout.addView(blinkView);
        layout.addView(patternLayout);

        final RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the full-width status bar to the bottom edge of the session view.
        lp4.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.sessionView);
        RelativeLayout statusBar = (RelativeLayout) viewFactory.createView(LayoutIds.statusBar);
        layout.addView(statusBar, lp4);

        final RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final RelativeLayout rl = layout;

        // The toolbar root fills the layout and is brought to the front, so it sits above every
        // overlay added so far.
        rl.addView(root, lp3);
        rl.bringChildToFront(root);
        renderView = receiverHost.getView();
        renderView.setOnKeyListener(keyListener);
        // Keeps the screen on only when the profile's keep-screen-on property is true.
        renderView.setKeepScreenOn(PropertySource.PropertyReader.getBoolean(properties,
                ICAProfile.keepScreenOnKey,
                false));

        keyboardController = receiverHost.getHolder();

        host.keyboardLanguage = host.getKeyboardLanguage();
        // The keyboard language is reported to analytics only when it is not an empty string.
        if (!host.keyboardLanguage.isEmpty()) {
            AnalyticsTracker.getInstance().trackEvent("Keyboard_Language_Android", "Keyboard_Language_Category", host.keyboardLanguage);
        }
        host.inputSubtypeObserver =
                new KeyboardLanguageObserver(
                        this, host.sessionCoordinator.getMainHandler());
        // Watches the secure setting for the selected input-method subtype, including descendant
        // URIs, and delivers changes on the coordinator's main handler.
        host.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor("selected_input_method_subtype"), true, host.inputSubtypeObserver);

        // Registers three renderers under fixed names. attachRenderer then receives the whole
        // registry.
        host.displayFlags.getRenderers().register("PrimaryDisplaySessionRenderer", receiverHost.getRenderer());
        host.displayFlags.getRenderers().register("MagnifierRenderer", sh.getRenderer());
        host.displayFlags.getRenderers().register("SecondDisplayRenderer", secondRenderer);

        // Detaches whatever the previous apply attached before attaching this registry, and keeps
        // the new detach Runnable for the next apply.
        stopCallback.run();
        stopCallback = host.displayFlags.attachRenderer(host.displayFlags.getRenderers());
        host.displayFlags.setSessionCallback(sessionSizeListener);
        host.displayFlags.setView(layout);
        host.sessionCoordinator.createMobileController(host.mobileVc);

        // Latency events go to ToolbarAutoHideListener, which is given the status bar, through a
        // logging wrapper.
        host.displayFlags.setCursorHandler(
                LatencyMonitor.LatencyListener.Listeners.withLogging(
                        new ToolbarAutoHideListener(
                                SessionLayoutCreator.this, statusBar),
                        LogHelper.createLogger(4,
                                64L,
                                "NetworkLatencyMonitor.")));

        // Reconnect statuses are posted to the UI handler before updateReconnectState touches
        // views or shows toasts.
        host.displayFlags.setReconnectNotifier(
                CGPReconnectNotifier.LoggingNotifiers.withLogging(
                        status -> {
                            postReconnectState(latencyMonitor,
                                    statusBar,
                                    status);
                        },
                        LogHelper.createLogger(4,
                                64L,
                                "CGPReconnectionNotifier.")));

        // No system keyboard is created when noSoftKeyboard is set, so vbk is null and only the
        // extended keyboard, if any, feeds the chain.
        SoftKeyboardController vbk = this.noSoftKeyboard ? null : SoftKeyboardController.SoftKeyboards.withLogging(
                new GatedSoftKeyboard(this, host.uiHandler, renderView, new InputMethodProvider(this), keyboardFlags, true),
                LogHelper.createLogger(4,
                        262144L,
                        "SystemSoftKeyboard."));
        SoftKeyboardController ff = null;
        // The extended keyboard is placed in its scroll view, gets a controller bound to the
        // session, and is brought above the other children.
        if (attachedkeyboardLayout != null) {
            HorizontalScrollView scrollView = layout.findViewById(R.id.extendedKeyboardScroll);
            scrollView.addView(attachedkeyboardLayout);
            RelativeLayout keyboardLayout = layout.findViewById(R.id.extendedKeyboardContainer);
            host.extendedKeyboard = new ModifierToolbarController(host, keyboardLayout, host.hubActivityProvider);
            host.extendedKeyboard.setSession(host.session);
            ff = SoftKeyboardController.SoftKeyboards.withLogging(host.extendedKeyboard,
                    LogHelper.createLogger(4,
                            262144L,
                            "ExtendedKeyboard."));
            layout.bringChildToFront(keyboardLayout);
        }
        final ImageButton button = root.findViewById(R.id.keyboardButton);
        button.setOnLongClickListener(usbButtonFactory.apply(
                new IntSource.ConstantInt(R.string.keyboardButtonHint)));
        // Starts with the same description that updateKeyboardButton assigns for the DOWN and
        // GOING_DOWN states.
        button.setContentDescription("D");
        if (host.extendedKeyboard != null) {
            host.extendedKeyboard.setToggleButton(button);
        }
        // Combines both keyboards into one controller. Each state change is mirrored on the
        // keyboard button.
        keyboardHandler = ReceiverViewActivity.createKeyboardChain(vbk, ff, host.uiHandler, host.displayFlags, scrollHelper, overlayView, state -> updateKeyboardButton(button, state));
        host.softKeyboard = keyboardHandler;

        button.setOnClickListener(v -> onKeyboardClick(v));
        ReceiverViewActivity.enableHardwareAcceleration(renderView, ReceiverConfigManager.getSettings().isHardwareAccelerationEnabled());
        // Builds the host's toolbar Runnable from the parts assembled above and runs it at once.
        Runnable run = host.createToolbarRunnable(root, overlayView, properties, usbButtonFactory,
                keyboardHandler);
        run.run();
        final Configuration configuration = host.getResources().getConfiguration();
        orientation = configuration.orientation;
        // On the two device configurations checked here, the touch-mode, zoom and toolbar buttons
        // and their dividers are hidden. The keyboard button is hidden only when the hardware
        // keyboard is hidden and no extended keyboard exists.
        if (DeviceUtils.isSamsungDesktopMode(configuration) || DeviceEdgeCase.isZebraWorkstation(host.getApplicationContext())) {
            touchModeButton.setVisibility(View.GONE);
            ReceiverViewActivity.hideViewById(root, R.id.touchModeDivider);
            zoomButton.setVisibility(View.GONE);
            ReceiverViewActivity.hideViewById(root, R.id.zoomDivider);
            toolbarButton.setVisibility(View.GONE);
            ReceiverViewActivity.hideViewById(root, R.id.toolbarDivider);
            ReceiverViewActivity.hideViewById(root, R.id.startDivider);
            ReceiverViewActivity.hideViewById(root, R.id.endDivider);
            if (host.isHardwareKeyboardHidden(configuration) && attachedkeyboardLayout == null) {
                button.setVisibility(View.GONE);
            }
            if (host.hintPopup != null) {
                // A hint popup that is showing and not suppressed is dismissed. In every other
                // case it is marked suppressed instead.
                if (!host.hintPopup.isSuppressed() && host.hintPopup.isShowing()) {
                    host.hintPopup.getPopup().dismiss();
                } else {
                    host.hintPopup.setSuppressed(true);
                }
            }
        }

        // The floating button gets auto size and the host's drag listener, and is positioned
        // before it is possibly hidden.
        host.floatingButton = layout.findViewById(R.id.floatingButton);
        host.floatingButton.setSize(FloatingActionButton.SIZE_AUTO);
        host.floatingButton.setOnTouchListener(host.dragListener);
        host.positionFab();
        if (!host.fabVisible) {
            host.floatingButton.hide();
        }
        return layout;
    }

    /**
     * STARTED sets reconnecting and then falls through to default, which shows the reconnecting
     * message. FAILED and SUCCEEDED set their own messages. When the host is not visible, the
     * state fields are still updated but no toast appears. For example, SUCCEEDED while hidden
     * sets connected, resets the monitor and clears reconnecting, then returns.
     */
    private void updateReconnectState(CGPReconnectNotifier.Status status, LatencyMonitor latencyMonitor, RelativeLayout view) {
        int errorMessage;
        switch (status)
        {
            case STARTED:
                this.reconnecting = true;
                // drop-through
            default:
                // In the default and STARTED path, an invisible host leaves the method here before
                // the message is chosen.
                if (host.isVisible) {
                    if (view.isShown()) {
                        view.setVisibility(View.INVISIBLE);
                    }
                } else {
                    return;
                }
                errorMessage = R.string.reconnecting;
                break;
            case FAILED:
                this.reconnecting = false;
                errorMessage = R.string.reconnectFailed;
                break;
            case SUCCEEDED:
                this.connected = true;
                latencyMonitor.reset();
                this.reconnecting = false;
                errorMessage = R.string.reconnectSucceeded;
                break;
        }
        if (!host.isVisible) {
            return;
        }
        // Hide view while the reconnect toast is shown.
        if (view.isShown()) {
            view.setVisibility(View.INVISIBLE);
        }
        Toast.makeText(host.getApplicationContext(), host.getText(errorMessage), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the UI handler, so the reconnect status can come from any caller.
     */
    private void postReconnectState(LatencyMonitor latencyMonitor,
                                    RelativeLayout statusBar,
                                    CGPReconnectNotifier.Status status) {
        host.uiHandler.post(() -> updateReconnectState(status, latencyMonitor, statusBar));
    }

    /**
     * Combines the toolbar state with whether a real touch callback is installed, then maps the
     * result to the display-mode string resource used as the long-press hint.
     */
    private int getMouseModeValue() {
        return BitFlagSet.toDisplayMode(
                BitFlagSet.encodeFlags(
                        host.toolbarState.getAsInt(),
                        (host.touchCallback != IMtVcTouchEventsCallback.NullTouchEventsCallback)));
    }


    /**
     * Bit 268435456 (0x10000000) chooses the toolbar icon. When bit 536870912 (the same as
     * 0x20000000) changes, a new size is requested. For example, old value 0x20000000 and new
     * value 0 means the bit flipped and is now clear, so rect2 moves to (0,0) before the request.
     */
    private void onDisplayFlagsChanged(ImageButton toolbarButton, Rect2 rect2, SessionSizeRequester sh, SessionSizeCalculator calculator, int newVal, int oldVal) {
        toolbarButton.setImageResource(FlagSet.FlagUtils.containsMask(newVal, 268435456) ?
                DrawableIds.toolbarOn : DrawableIds.toolbarOff);
        // a change of flag 0x20000000 requests a new session size
        if ((newVal & 0x20000000) != (oldVal & 0x20000000)) {
            if (!FlagSet.FlagUtils.containsMask(newVal, 536870912)) {
                rect2.setLocation(0, 0);
            }
            // Width and height come from the calculator for the orientation stored in apply,
            // together with the current display density and scale.
            sh.requestSize(
                    calculator.getWidth(orientation),
                    calculator.getHeight(orientation), true,
                    host.displayFlags.getDisplayInfo().getDensity(),
                    host.displayFlags.getDisplayInfo().getScale());
        }
        // The commit runs on every change, including changes that only affect the icon.
        host.displayFlags.commit();

    }


    private void resetKeyboard() {
        keyboardController.onAttach();
    }

    private int getDisplayWidth() {
        return host.displayFlags.getViewport().getDisplayViewSize().x;
    }

    /**
     * For a back key-down, only the first matching action in this order runs: hide a visible
     * toolbar, register a no-op listener when the keyboard is UP, send button 1 in mode 1, ask
     * before exiting when configured, else exit. Picture-in-picture is tried before the dialog or
     * exit.
     */
    private boolean handleKey(
            PropertySource properties,
            View v,
            int keyCode,
            KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (host.toolbarMenu.getVisibility() == View.VISIBLE) {
                host.hideToolbarAfterDelay(0);
                return true;
            }
            if (keyboardHandler.getState() ==
                    ISoftKeyboard.State.UP) {
                keyboardHandler.addWhenShown(
                        ISoftKeyboard.StateListener.NO_OP);
                return true;
            }
            if (((host.mrvcHost.getMode()) == 1) &&
                    (host.mobileVc.getMrvcEventsCallback() != null)) {
                host.mobileVc.getMrvcEventsCallback().sendButtonPressedEvent(1);
                return true;
            }
            if (PropertySource.PropertyReader.getBoolean(properties,
                    ICAProfile.askBeforeExitingKey, false)) {
                if (!host.enterPip()) {
                    host.showDisconnectDialog(false);
                }
                return true;
            }
            if (!host.enterPip()) {
                host.exitSession(false);
            }
            return true;
        }
        // KeyEvent.hasModifiers is true only when Ctrl and Alt are the sole modifiers, and the
        // check fires on key release.
        if ((keyCode == KeyEvent.KEYCODE_DEL) && event.hasModifiers(KeyEvent.META_ALT_ON | KeyEvent.META_CTRL_ON)
                && event.getAction() == KeyEvent.ACTION_UP) {
            Logger2.info("KeyboardTest", "Ctrl+Alt+Backspace");
            host.showDisconnectDialog(true);
            return true;
        }

        // Enter or Space release detaches the IME connection, but the method still returns false
        // so the key goes on to other handlers.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_SPACE)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                keyboardController.onDetach();
            }
        }
        return false;
    }

    private void toggleTouchMode(View v) {
        // The touch mode is re-encoded only while bit 16 of the toolbar state is clear. The
        // toolbar is hidden either way.
        if (!host.toolbarState.isSet(16)) {
            host.toolbarState.setValue(
                    BitFlagSet.encodeFlags(
                            host.toolbarState.getAsInt(),
                            (host.touchCallback != IMtVcTouchEventsCallback.NullTouchEventsCallback)));
        }
        host.hideToolbarAfterDelay(0);
    }

    private void refreshLayout(View v) {
        notifyLayoutListeners(layout);
    }

    /**
     * A hidden menu forces flag 0x10000000 on and shows the menu through the pan listener. A
     * visible menu toggles the flag and hides the toolbar after 500 ms.
     */
    private void toggleToolbar(View menu, View.OnClickListener listener, View v) {
        if (menu.getVisibility() != View.VISIBLE) {
            host.displayFlags.updateFlags(268435456, true);
            listener.onClick(v);
            return;
        }
        host.displayFlags.updateFlags(268435456,
                !host.displayFlags.isSet(268435456));

        host.hideToolbarAfterDelay(500L);
    }

    /**
     * Before the menu is shown, the cursor moves to the centre of the display view. For example, a
     * 1080x1920 view gives (540, 960).
     */
    private void toggleViewportPan(View menu, CursorLocation cursorLocation, View v) {
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
        } else {
            // set cursor position to the center of the display view
            ViewportInfo.ImmutableDimension d = host.displayFlags.getViewport().getDisplayViewSize();
            cursorLocation.moveTo(d.x / 2, d.y / 2);
            menu.setVisibility(View.VISIBLE);
        }
        host.hideToolbarAfterDelay(500L);
    }

    /**
     * Throws on purpose. It is reached only through the multi-tap path on the toolbar button.
     */
    private static void throwTestCrash(View v) {
        throw new RuntimeException("HDXSDK Crashlytics Test Crash");
    }

    /**
     * Attaches whichever of the stats overlay and graph view exist, each of which may be null, to
     * the given layout.
     */
    final void notifyLayoutListeners(RelativeLayout layout) {
        if (statsOverlay != null) {
            statsOverlay.attach(layout);
        }
        if (graphView != null) {
            graphView.attach(layout);
        }
    }

    /**
     * The zoom resets only on the rising edge of bit 16, when it is set in newVal but not in
     * oldVal. The scroll-mode event, the toast and the icon update run on every change.
     */
    private void onScrollModeChanged(ViewportController scrollHelper, ImageButton touchModeButton, int newVal, int oldVal) {
        // reset the zoom when flag 16 becomes set
        if (FlagSet.FlagUtils.containsMask(newVal, 16)
                && !FlagSet.FlagUtils.containsMask(oldVal, 16)) {
            scrollHelper.zoomTo(0, -1, -1);
        }
        if (host.mobileVc.getMrvcEventsCallback() != null) {
            host.mobileVc.getMrvcEventsCallback().sendEventScrollModeChanged();
        }
        AndroidUtil.makeToastWithResId(host.getApplicationContext(),
                BitFlagSet.toDisplayMode(newVal),
                0, false).show();
        touchModeButton.setImageResource(BitFlagSet.toRenderMode(
                BitFlagSet.encodeFlags(
                        newVal,
                        (host.touchCallback != IMtVcTouchEventsCallback.NullTouchEventsCallback))));
    }

    /**
     * The state is always forwarded to the mobile virtual channel. States other than UP,
     * COMING_UP, DOWN and GOING_DOWN leave the icon and description unchanged.
     */
    private void updateKeyboardButton(ImageButton button, ISoftKeyboard.State state) {
        host.mobileVc.getMrvcKeyboardStateChange().onStateChanged(state);
        if ((state == ISoftKeyboard.State.UP) ||
                (state == ISoftKeyboard.State.COMING_UP)) {
            button.setImageResource(DrawableIds.keyboardHide);
            button.setContentDescription("E");
        } else if ((state == ISoftKeyboard.State.DOWN) ||
                (state == ISoftKeyboard.State.GOING_DOWN)) {
            button.setImageResource(DrawableIds.keyboardShow);
            button.setContentDescription("D");
        }
    }

    /**
     * Hides any keyboard that is shown before dispatching the current state to the keyboard chain,
     * then hides the toolbar immediately.
     */
    private void onKeyboardClick(View v) {
        host.hideKeyboardIfShown();
        ISoftKeyboard.State.dispatchCurrent(keyboardHandler);
        host.hideToolbarAfterDelay(0);
    }

    private void postApplyUsbButton(View root, Converter<IntSource, View.OnLongClickListener> usbButtonFactory) {
        host.uiHandler.post(() -> applyUsbButton(root, usbButtonFactory));
    }

    /**
     * Reads the layout field when the posted message runs, so it sees the layout assigned by
     * apply.
     */
    private void applyUsbButton(View root, Converter<IntSource, View.OnLongClickListener> usbButtonFactory) {
        BriroTiaManager.BriroTiaHelper.setupButton(
                root,
                usbButtonFactory,
                layout,
                host.hubActivityProvider,
                host);
    }
}
