package com.pelvaro.hdx.client.gui;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.pelvaro.hdx.client.util.BiometricAuthHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.util.ActivityHolder;

import android.content.DialogInterface;
import android.media.MediaRouter;
import android.hardware.display.DisplayManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.module.vd.sens.SensVCInitializer;
import com.pelvaro.client.hdxcast.HubConnection;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.hdx.client.session.NotConnectedException;
import geometry.DimSize;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.BoolSupplier;
import com.pelvaro.hdx.client.util.Converter;
import com.pelvaro.hdx.client.util.IntSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import eventlog.EventLogger;
import executor.TaskExecutor;
import geometry.Rect2;
import receiver.latency.LatencyMonitor;

import app.keyboard.modifier.ModifierToolbarController;
import app.logging2.Logger2;
import app.session.SessionManagerClient;
import sessionservice.SessionManager;
import cursor.CursorLocation;
import sessionservice.SessionManager;
import input.KeyEventHandler;

/**
 * The session screen. The session manager starts it (AndroidUtil.startSessionActivity) with the
 * session's id in "sessionID" once the session's engine exists in this process; it attaches to
 * that session and holds the state the session's views, input handlers and drivers share.
 */
public class ReceiverViewActivity extends AppCompatActivity {
    public Session session;
    public Handler uiHandler;
    public Activity hostActivity;
    public ViewportInfoView displayFlags;
    public SessionUIConnector sessionCoordinator;
    public BitFlagSet toolbarState;
    public MRVCInitializer mobileVc;
    public MRVCInitializer mrvcController;
    public SessionConfig mrvcHost;
    public SensorPermissionController audioCallbackHost;
    public CursorLocation resizeHandler;
    public ModifierToolbarController extendedKeyboard;
    public FloatingActionButton floatingButton;
    public View.OnTouchListener dragListener;
    public View overlayView;
    public View toolbarMenu;
    public ActivityHolder hubActivityProvider;
    public KeyEventHandler eventHub;
    public ContentObserver inputSubtypeObserver;
    public IMtVcTouchEventsCallback touchCallback = IMtVcTouchEventsCallback.NullTouchEventsCallback;
    public String keyboardLanguage = "";
    public String lastKeyboardLanguage = "";
    public HintPopup hintPopup;
    public SessionEventDispatcher sessionEventDispatcher;
    public SoftKeyboardController softKeyboard;
    public BoolSupplier multiWindowSupplier = () -> isInMultiWindowMode();
    public BoolSupplier keyboardVisibleSupplier = () -> getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO;
    public int pendingOrientation;
    /** Set once the engine launch task has begun, so later layout passes don't start another. */
    public boolean isFinishing;
    public boolean isFullScreen;
    public boolean isVisible;
    public boolean fabVisible;
    public boolean isMobileFriendly;
    public boolean isAppSwitcherEnabled;
    public boolean pinchZoomDisabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper());
        hostActivity = this;
        String sessionId = getIntent().getStringExtra("sessionID");
        if (sessionId != null && SessionManagerClient.isCreated()) {
            session = SessionManagerClient.getInstance().getSessionConnection(sessionId);
        }
        if (session == null && sessionId == null) {
            // Started with a launch file (a store launch): the session manager builds the session
            // and starts its screen, as the launcher activities do.
            SessionManager manager = SessionManager.getInstance();
            manager.setApplication(getApplication());
            manager.init(getApplicationContext());
            SessionManager.launch(this, getIntent());
            return;
        }
        if (session == null) {
            Logger2.error("ReceiverViewActivity", "No session for id " + sessionId);
            finish();
            return;
        }
        session.setActivity(this);
        // The session's end (a logoff, or a disconnect that won't reconnect) closes its screen.
        session.setLaunchCallback(status -> uiHandler.post(this::finish));
        setContentView(createSessionLayout());
        castToHub();
    }

    /**
     * While a hub session (QR code or beacon) holds a hub, the session is cast to it: the session
     * takes the hub's size, which sends its frames to the hub, and the hub's keys and pointer go to
     * the host.
     */
    private void castToHub() {
        String hub = getSharedPreferences("workspaceHubPreference", MODE_MULTI_PROCESS).getString("castHubAddress", null);
        if (hub == null || HubConnection.HubConnectionFactory.isActive()) return;
        HubConnection.HubConnectionFactory.getInstanceFor(hub).connect(new HubConnection.HubSessionListener() {
            public void onError(String errorMessage) {
                Logger2.error("ReceiverViewActivity", "casting to the hub failed: " + errorMessage);
            }

            public void onConnectionChanged(boolean connected) {
            }

            public void onResize(int width, int height) {
                uiHandler.post(() -> {
                    try {
                        session.sendMessage(new DimSize(width, height), true);
                    } catch (NotConnectedException e) {
                        Logger2.error("ReceiverViewActivity", "casting: the session is not connected");
                    }
                });
            }
        }, new HubConnection.HubEventListener() {
            public void onInputEvent(short keyChar, int flags, int unused) {
                if (session.hasStack()) {
                    ((ICA30WinstationDriver) session.getCurrentStack().getWinstationDriver()).writeKeyCharFromHub(keyChar, flags);
                }
            }

            /**
             * The hub's pointer (its command 13): the position comes scaled to 0..65535 as the
             * session's mouse input takes it, and the buttons in the session's mouse flags (1 a move,
             * as HubScreen's own position sync sends it; 2 and 4 the left button down and up).
             */
            public void onDisplayUpdate(int x, int y, int buttons, int control, int unused) {
                if (session.hasStack()) {
                    session.getCurrentStack().getWinstationDriver().submitMouseData(x, y, buttons);
                }
            }
        }, this, 0);
    }

    /** The cast ends with its session's screen. */
    @Override
    protected void onDestroy() {
        if (HubConnection.HubConnectionFactory.isActive()) {
            HubConnection.HubConnectionFactory.getInstance().setAudioEnabled(true);
        }
        super.onDestroy();
    }

    /**
     * Joins this screen to its session as the in-process path (SessionInitializer) joins the engine
     * host: the UI connector, the canvas the session draws into and the mobile channel's host;
     * then builds the session layout, whose first layout pass starts the engine (EngineLaunchTask).
     */
    private View createSessionLayout() {
        sessionCoordinator = new SessionUIConnector();
        uiHandler = sessionCoordinator.getMainHandler();
        resizeHandler = sessionCoordinator.getLastSize();
        displayFlags = new ViewportInfoView(resizeHandler);
        toolbarState = new BitFlagSet();
        mobileVc = new MRVCInitializer();
        mrvcController = mobileVc;
        mrvcHost = session.getConfig();
        hubActivityProvider = new ActivityHolder() {
            @Override
            public Activity getActivity() {
                return ReceiverViewActivity.this;
            }

            @Override
            public void release() {
            }
        };
        sessionEventDispatcher = new SessionEventDispatcher(uiHandler);

        sessionCoordinator.getStartTask().run();
        session.setUiEventListener(sessionCoordinator);
        sessionCoordinator.setSession(session);
        mobileVc.registerMRVCForInstance(session, null);

        PropertySource profile = session.getProfile();
        Rect2 windowFrame = new Rect2();
        sessionCoordinator.initSizing(profile, getWindowManager(), windowFrame, () -> true,
                multiWindowSupplier, this, () -> 0, uiHandler,
                (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE),
                (DisplayManager) getSystemService(Context.DISPLAY_SERVICE));
        SensVCInitializer sens = new SensVCInitializer(sessionCoordinator.getMainHandler(), mrvcHost.getSensSetting());
        sens.initSensVC(this, session);
        audioCallbackHost = sens.getSensVcCallbackHost();

        SecondDisplayController secondDisplay = new SecondDisplayController(this, profile, displayFlags,
                windowFrame, shown -> Logger2.info("ReceiverViewActivity", "second display shown: " + shown));
        boolean isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // The stats overlay, unless the settings turn it off; the engine's drivers feed it.
        ReceiverConfigFile.Settings settings = ReceiverConfigManager.getSettings();
        SessionStatsOverlay stats = settings.getStatsDisplayTw() == ReceiverConfigFile.StatsDisplay.OFF ? null
                : new SessionStatsOverlay(this, settings.getStatsDisplayUpdatePeriodMilliseconds(),
                        settings.getStatsDisplayRatePeriodMilliseconds(), settings.getStatsDisplayAtLaunch());
        session.setUiHosts(stats, null);
        SessionLayoutCreator creator = new SessionLayoutCreator(this, stats, null,
                resid -> getLayoutInflater().inflate(resid, null), windowFrame,
                sessionCoordinator.getSizeManager(), sessionCoordinator.getSizeCalculator(), secondDisplay,
                profile, false, null, new LatencyMonitor(), false);
        View layout = creator.apply(isTablet);
        floatingButton.setOnClickListener(v -> showToolbar());
        return layout;
    }

    /** The hint over the session's buttons; suppressed, it is not shown again. */
    public static class HintPopup {
        private final PopupWindow popup;
        private boolean suppressed;

        public HintPopup(PopupWindow popup) {
            this.popup = popup;
        }

        public PopupWindow getPopup() {
            return popup;
        }

        public boolean isShowing() {
            return popup.isShowing();
        }

        public boolean isSuppressed() {
            return suppressed;
        }

        public void setSuppressed(boolean suppressed) {
            this.suppressed = suppressed;
        }
    }

    /**
     * Hands the session's events on: dialog events to the UI thread, engine tasks (pings, touch
     * data) to a worker thread of their own.
     */
    public static class SessionEventDispatcher implements EventLogger, TaskExecutor {
        private final Handler handler;
        private final ExecutorService worker = Executors.newSingleThreadExecutor();

        public SessionEventDispatcher(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void log(Runnable event) {
            handler.post(event);
        }

        @Override
        public void submit(Runnable task) {
            worker.execute(task);
        }
    }

    /** A launch failure: the session's stack reports it as its own launch failures are reported. */
    public void sendSessionFailureEvent(String errorKey, Exception ex) {
        Logger2.error("ReceiverViewActivity", "Session failed: " + errorKey, ex);
        if (session != null && session.hasStack()) {
            session.getCurrentStack().reportLaunchFailure(errorKey, ex);
        }
    }

    /** Asks whether to end the session; fromKeyboard tells Ctrl+Alt+Backspace from Back. */
    public void showDisconnectDialog(boolean fromKeyboard) {
        Logger2.info("ReceiverViewActivity", "showDisconnectDialog, from keyboard: " + fromKeyboard);
        new AlertDialog.Builder(this)
                .setMessage(R.string.disconnectSessionQuestion)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> exitSession(true))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Keeps the floating button above the session's layers. */
    public void positionFab() {
        if (floatingButton != null) {
            floatingButton.bringToFront();
        }
    }

    /**
     * The session menu (the toolbar root): its runnable makes it the menu that Back and touches
     * close and that the floating handle brings back; the handle's drag listener moves it with the
     * finger, and a touch that does not move is its tap.
     */
    public Runnable createToolbarRunnable(View root, View overlay, PropertySource properties,
                                          Converter<IntSource, View.OnLongClickListener> hintFactory,
                                          SoftKeyboardController keyboard) {
        return () -> {
            toolbarMenu = root;
            softKeyboard = keyboard;
            dragListener = new View.OnTouchListener() {
                private float downX, downY, dx, dy;
                private boolean dragging;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getRawX();
                            downY = event.getRawY();
                            dx = v.getX() - downX;
                            dy = v.getY() - downY;
                            dragging = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            dragging |= Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
                                    > ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                            if (dragging) {
                                v.setX(event.getRawX() + dx);
                                v.setY(event.getRawY() + dy);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!dragging) {
                                v.performClick();
                            }
                            break;
                    }
                    return true;
                }
            };
        };
    }

    /** Shows the session menu again; its floating handle hides while it shows. */
    public void showToolbar() {
        uiHandler.removeCallbacks(hideToolbar); // a hide asked for before does not close it again
        toolbarMenu.setVisibility(View.VISIBLE);
        if (!fabVisible) {
            floatingButton.hide();
        }
    }

    /**
     * A click listener that counts taps: the tap that reaches count within periodMs of the first
     * runs onCount; every other tap runs onTap. A count below 1 turns the counting off.
     */
    public static View.OnClickListener makeMultiTapListener(int count, int periodMs,
                                                            View.OnClickListener onCount,
                                                            View.OnClickListener onTap) {
        return new View.OnClickListener() {
            private long firstTap;
            private int taps;

            @Override
            public void onClick(View v) {
                long now = android.os.SystemClock.uptimeMillis();
                if (taps == 0 || now - firstTap > periodMs) {
                    firstTap = now;
                    taps = 0;
                }
                taps++;
                if (count > 0 && taps >= count) {
                    taps = 0;
                    onCount.onClick(v);
                } else {
                    onTap.onClick(v);
                }
            }
        };
    }

    /**
     * The keyboards of the session (the system one and the extended keyboard, either may be
     * missing) as one, run on the UI handler and telling the listener of each state change.
     */
    public static SoftKeyboardController createKeyboardChain(SoftKeyboardController system,
                                                             SoftKeyboardController extended,
                                                             Handler handler, ViewportInfoView canvas,
                                                             ViewportController viewport, View overlay,
                                                             ISoftKeyboard.StateListener listener) {
        SoftKeyboardController merged = SoftKeyboardController.SoftKeyboards.merge(system, extended);
        return SoftKeyboardController.SoftKeyboards.withListener(
                SoftKeyboardController.SoftKeyboards.withHandler(handler, merged), listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    public SessionUIConnector getSessionUIConnector() {
        return sessionCoordinator;
    }

    public IMtVcTouchEventsCallback getTouchCallback() {
        return touchCallback;
    }

    /** Ends the session (and with it this screen); userInitiated tells a user's exit from an error's. */
    public void exitSession(boolean userInitiated) {
        Logger2.info("ReceiverViewActivity", "exitSession, user initiated: " + userInitiated);
        if (session != null) {
            session.disconnect();
        }
        finish();
    }

    /** The inactivity timeout's sign-out: the session ends as the user's own exit. */
    public void signOut() {
        exitSession(true);
    }

    /**
     * Asks for the biometric (or device credential) check after an expired inactivity timeout;
     * a failed or cancelled check brings the expired-session dialog back.
     */
    public void showBiometricPrompt() {
        BiometricAuthHelper.Companion.showBiometricPrompt(this, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                BiometricAuthHelper.Companion.showSessionExpiredDialog(ReceiverViewActivity.this);
            }
        });
    }

    /** The microphone access (0 denied, 1 allowed) that a permission answer decided, for the audio driver. */
    public void proceedAudioConfig(int accessValue) {
        if (session != null && session.hasStack() && session.getCurrentStack().getAudioDriverV2() != null) {
            session.getCurrentStack().getAudioDriverV2().proceedWithAudioVDConfiguration(accessValue, true);
        }
    }

    /** The camera access that a permission answer decided, for the multimedia (webcam) driver. */
    public void proceedWebcamConfig(int accessValue) {
        if (session != null && session.hasStack() && session.getCurrentStack().getMultiMediaDriver() != null) {
            session.getCurrentStack().getMultiMediaDriver().proceedWithWebcamVDConfiguration(accessValue, true);
        }
    }

    /** The location access that a permission answer decided, for the SENS channel's host. */
    public void proceedLocationConfig(int accessValue) {
        Object sens = session == null ? null : session.getRegistry().getInstance(2);
        if (sens instanceof SensorPermissionController) {
            ((SensorPermissionController) sens).updatePermissions(accessValue, true);
        }
    }

    public void toggleFullScreen() {
        isFullScreen = !isFullScreen;
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void bringToFront() {
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void setFabVisible(boolean visible) {
        fabVisible = visible;
        if (floatingButton != null) {
            uiHandler.post(() -> {
                if (visible) {
                    floatingButton.show();
                } else {
                    floatingButton.hide();
                }
            });
        }
    }

    /** Hides the session menu; its floating handle shows in its place. */
    private final Runnable hideToolbar = () -> {
        toolbarMenu.setVisibility(View.GONE);
        floatingButton.show();
    };

    public void hideToolbarAfterDelay(long delayMs) {
        if (toolbarMenu != null) {
            uiHandler.postDelayed(hideToolbar, delayMs);
        }
    }

    public boolean isHardwareKeyboardHidden(Configuration config) {
        return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    public void hideKeyboardIfShown() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The language tag of the keyboard in use, or "" when none can be told. */
    public String currentInputLanguage() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype subtype = imm == null ? null : imm.getCurrentInputMethodSubtype();
        if (subtype == null) {
            return "";
        }
        String tag = subtype.getLanguageTag();
        return tag.isEmpty() ? subtype.getLocale() : tag;
    }

    public String getKeyboardLanguage() {
        lastKeyboardLanguage = currentInputLanguage();
        return lastKeyboardLanguage;
    }

    /** Goes to picture-in-picture where the device has it; false leaves the caller to disconnect. */
    public boolean enterPip() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }
        return enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }

    /** Where the decoder probes keep what they learnt about this device's codecs. */
    public interface PreferencesProvider {
        SharedPreferences getPreferences();
    }

    public static PreferencesProvider getPreferencesProvider(Activity parent) {
        return () -> parent.getPreferences(Context.MODE_PRIVATE);
    }

    public static void hideViewById(View root, int id) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void enableHardwareAcceleration(View view, boolean enabled) {
        view.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
