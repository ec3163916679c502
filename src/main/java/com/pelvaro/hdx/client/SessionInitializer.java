/*
 * Builds one session and starts its connection in a fixed sequence, with the fields passing state
 * from step to step. preEngineInit stores the intent and profile, loads the launch config and
 * creates the UI connector and viewport view. createEngine (or setSession followed by initEngine)
 * supplies the session. postEngineInit wires the session to the connector and reads the
 * mobile-friendly extras. startSession then runs the pre-launch, launch and post-launch steps.
 * Each step reads fields that an earlier one set, so calling them out of order meets null fields.
 */
package com.pelvaro.hdx.client;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Handler;

import app.featureflag.FeatureFlagManager;
import app.logging2.Logger2;
import app.session.SessionSlot;
import app.session2.SessionHelper;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.sens.SensVCInitializer;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.gui.DisplayUtils;
import com.pelvaro.hdx.client.gui.LaunchController;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.gui.SessionUIConnector;
import com.pelvaro.hdx.client.gui.ViewportInfoView;
import com.pelvaro.hdx.client.gui.ViewportInputTracker;
import com.pelvaro.hdx.client.gui.ViewportSource;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.util.BoolSupplier;
import com.pelvaro.hdx.client.util.IntSource;
import com.pelvaro.hdx.client.util.LocalizableException;
import engine.IcaEngine;
import launch.LaunchConfig;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import geometry.Rect2;
import cursor.CursorLocation;
import sessionservice.SessionManager;

import java.util.concurrent.ConcurrentHashMap;

public class SessionInitializer {
    private PropertySource icaProfile;
    private Context context;
    private ViewportInfoView surfaceController;
    private Session session;
    private LaunchController launcher;
    private CursorLocation settingsStore;
    private DialogManager dialogManager;
    private SessionManager application;
    private ViewportSource renderer;
    private SensVCInitializer sensInitializer;
    private Handler uiHandler;
    private ViewportInputTracker viewport;
    /**
     * Set in postEngineInit from the intent extras and read when launchConnection builds the
     * controller.
     */
    private boolean mobileFriendly;
    private SessionUIConnector engineHost;
    private Bitmap appIcon;
    private MRVCInitializer mobileVcInitializer;
    /**
     * Starts as the do-nothing callback. The LaunchController replaces it through the lambda that
     * calls setTouchCallback.
     */
    private IMtVcTouchEventsCallback touchCallback = IMtVcTouchEventsCallback.NullTouchEventsCallback;
    private FeatureFlagManager registryManager;
    private LaunchConfig launchConfig;
    /**
     * Checks hasValidProfile on each call, so it follows the configuration in force at that
     * moment, not the one at setup.
     */
    private BoolSupplier layoutProvider;
    private Intent launchIntent;

    /**
     * Only stores the manager and context. Every other field is filled by the later steps.
     */
    public SessionInitializer(SessionManager target, Context ctx) {
        this.application = target;
        this.context = ctx;
    }

    private void setTouchCallback(IMtVcTouchEventsCallback callback) {
        this.touchCallback = callback;
    }

    /**
     * Needs launchConfig and icaProfile, which preEngineInit sets.
     */
    private boolean hasValidProfile() {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        return launchConfig.isSupported(config, this.icaProfile);
    }

    /**
     * Builds the controller from fields set by preLaunchConnection and postEngineInit, then
     * prepares it and connects the engine. A LocalizableException is shown as a fatal error
     * through the dialog manager; the method still returns normally and logs completion.
     */
    private void launchConnection() {
        Logger2.debug("SessionInitializer", "Starting launch connection");
        this.launcher = new LaunchController(
                this.icaProfile,
                this.appIcon,
                this.uiHandler,
                this.renderer,
                this.dialogManager,
                this.surfaceController,
                this.registryManager,
                this.session,
                this.context,
                this.sensInitializer.getSensVcCallbackHost(),
                (IMtVcTouchEventsCallback callback) -> setTouchCallback(callback),
                this.mobileFriendly
        );

        this.launcher.prepare();

        try {
            this.launcher.connectEngine();
            this.launcher.getImeDriver();
        } catch (LocalizableException exception) {
            DisplayUtils.showFatalError(this.dialogManager, exception);
        }

        Logger2.debug("SessionInitializer", "Launch connection done");
    }

    /**
     * Sizes the display view from the origin, using the width and height the size calculator gives
     * for the current orientation. The viewport comes from postEngineInit, so that must have run.
     */
    private void postLaunchConnection() {
        Logger2.debug("SessionInitializer", "Post launch connection started");

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        int orientation = config.orientation;
        int width = engineHost.getSizeCalculator().getWidth(orientation);
        int height = engineHost.getSizeCalculator().getHeight(orientation);

        this.viewport.resizeDisplayView(0, 0, width, height);

        Logger2.debug("SessionInitializer", "Post launch connection ended");
    }

    /**
     * With no "AppIcon" extra the icon is null. BitmapFactory also returns null for bytes it
     * cannot decode.
     */
    private void preLaunchConnection() {
        Logger2.debug("SessionInitializer", "pre launch connection started");
        byte[] iconBytes = this.launchIntent.getByteArrayExtra("AppIcon");
        if (iconBytes != null) {
            this.appIcon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        } else {
            this.appIcon = null;
        }

        Rect2 windowFrame = new Rect2();
        BoolSupplier displaySizeProvider = this.engineHost.getDisplaySizeProvider();
        // The rotation source handed to the sizing code always yields 0.
        IntSource intsource = () -> getDefaultRotation();
        // These names are the values of Context.MEDIA_ROUTER_SERVICE and Context.DISPLAY_SERVICE.
        MediaRouter router = (MediaRouter) this.context.getSystemService("media_router");
        DisplayManager displayManager = (DisplayManager) this.context.getSystemService("display");

        this.engineHost.initSizing(this.icaProfile, null, windowFrame, this.layoutProvider, displaySizeProvider, 
                                   this.context, intsource, this.uiHandler, router, displayManager);

        // Reads the session's config, so the session must already exist through createEngine or
        // setSession.
        this.sensInitializer = new SensVCInitializer(this.engineHost.getMainHandler(), this.session.getConfig().getSensSetting());
        this.sensInitializer.initSensVC(this.context, this.session);

        this.renderer = this.engineHost.getViewportSource();

        // The dismiss callback is onDialogDismissed, which does nothing.
        this.dialogManager = new DialogManager(this.context, this.uiHandler, this.renderer, 
            (android.content.DialogInterface dialog) -> onDialogDismissed(dialog), 
            this.session.getWindowManager());

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        int orientation = config.orientation;
        int width = engineHost.getSizeCalculator().getWidth(orientation);
        int height = engineHost.getSizeCalculator().getHeight(orientation);

        this.surfaceController.resizeViewSize(width, height);

        Logger2.debug("SessionInitializer", "Pre launch connection ended");
    }

    /**
     * The session is created from the profile and given its config and engine before it is
     * registered with the process monitor. The registered entry therefore already carries both.
     */
    public Session createEngine(ConcurrentHashMap<String, SessionSlot> sessionMap, int sessionCount) {
        Logger2.debug("SessionInitializer", "Engine creation started");
        
        this.session = SessionHelper.createEngine(this.icaProfile);
        initEngine();
        
        SessionHelper.registerSession(this.application.getProcessMonitor(), sessionCount, this, this.icaProfile, sessionMap);
        
        Logger2.debug("SessionInitializer", "Engine sessionId=" + this.session.getConfig().getSessionId());
        return this.session;
    }

    /**
     * Gives the session this launch's config and engine: the one createEngine makes, or the one
     * setSession handed in (the launch through the process monitor). Needs preEngineInit first.
     */
    public void initEngine() {
        // Runs before the engine is created and set on the same config.
        this.session.getConfig().setLaunchConfig(this.launchConfig);
        this.session.getConfig().setEngine(createIcaEngine());
    }

    public Session getSession() {
        return this.session;
    }

    /**
     * The engine settings of this launch: its client key, the feature flags for the second audio
     * driver and for session analytics, touch when the device has a touchscreen, and auto client
     * reconnect unless the display always renders through OpenGL.
     */
    private IcaEngine createIcaEngine() {
        return new IcaEngine(
                this.launchIntent.getStringExtra("ClientKey"),
                this.registryManager.isFeatureEnabled(context.getString(R.string.audioV2FeatureKey), Boolean.TRUE),
                this.registryManager.isFeatureEnabled(context.getString(R.string.rfandroid_analytics_ws), Boolean.FALSE),
                context.getPackageManager().hasSystemFeature("android.hardware.touchscreen"),
                ReceiverConfigManager.getSettings().getRenderWithOpenGL() != ReceiverConfigFile.UseFeature.ALWAYS);
    }

    /**
     * Runs the host's start task before anything else. It then links session and host in both
     * directions, registers the mobile virtual channel and initializes the host with a proceed
     * check that always returns true. Finally it keeps the viewport handler that
     * postLaunchConnection resizes.
     */
    public void postEngineInit() {
        this.engineHost.getStartTask().run();
        Logger2.debug("SessionInitializer", "Post engine init started");
        
        DeviceIdHolder.getInstance().initDeviceId(this.context);
        
        this.session.setUiEventListener(this.engineHost);
        this.engineHost.setSession(this.session);
        
        this.mobileVcInitializer.registerMRVCForInstance(this.session, null);
        
        this.engineHost.initialize(this.surfaceController, () -> canProceed(), this.context);
        this.engineHost.createMobileController(this.mobileVcInitializer);
        
        // Clears any listener on the session's window info.
        this.session.getWindowManager().getWindowInfo().setListener(null);
        
        this.viewport = this.engineHost.getViewportHandler();
        
        // "MobileFriendly" wins when present, and "MobileFriendlyKey" is only its default. For
        // example, with MobileFriendly absent and MobileFriendlyKey true the result is true, but
        // with MobileFriendly false and the key true it is false.
        boolean mobileFriendlyExtra = this.launchIntent.getBooleanExtra("MobileFriendly", 
            this.launchIntent.getBooleanExtra("MobileFriendlyKey", false));
        this.mobileFriendly = mobileFriendlyExtra;
        
        this.session.getConfig().setMobileFriendly(this.mobileFriendly);
        
        // USB is reinitialized last, after the session, viewport and mobile-friendly setting are
        // in place.
        this.engineHost.reinitUsb();
        Logger2.debug("SessionInitializer", "Post engine init done");
    }

    private static boolean canProceed() {
        return true;
    }

    private static int getDefaultRotation() {
        return 0;
    }

    private static void onDialogDismissed(android.content.DialogInterface dialog) {
    }

    /**
     * This must be the first call. readIntent runs before load, so the config loads with the
     * intent's values already read.
     */
    public void preEngineInit(Intent intent, PropertySource profile) {
        Logger2.debug("SessionInitializer", "Starting pre-engine init");
        this.icaProfile = profile;
        this.launchIntent = intent;
        this.registryManager = FeatureFlagManager.getInstance();
        
        this.launchConfig = new LaunchConfig(this.context);
        this.launchConfig.readIntent(intent);
        this.launchConfig.load();
        
        this.mobileVcInitializer = new MRVCInitializer();
        this.engineHost = new SessionUIConnector();
        // The handler and last size both come from the connector just created, so it must be built
        // first.
        this.uiHandler = this.engineHost.getMainHandler();
        this.settingsStore = this.engineHost.getLastSize();
        
        // The lambda captures this, so each call checks the configuration current at that time.
        BoolSupplier layoutProvider = () -> this.hasValidProfile();
        this.layoutProvider = layoutProvider;
        
        // The view is built on the connector's last size, which preLaunchConnection then resizes.
        this.surfaceController = new ViewportInfoView(this.settingsStore);
        Logger2.debug("SessionInitializer", "Pre-engine init over");
    }

    /**
     * Stands in for createEngine when a session already exists. initEngine must follow so the
     * session gets this launch's config and engine.
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * The order is fixed. The pre-launch step creates the renderer, dialog manager and sensor
     * initializer that launchConnection passes to the controller, and the post-launch step resizes
     * the viewport that postEngineInit stored.
     */
    public void startSession() {
        preLaunchConnection();
        launchConnection();
        postLaunchConnection();
    }
}
