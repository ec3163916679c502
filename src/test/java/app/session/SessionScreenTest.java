package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.app.Dialog;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.InputDevice;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess;
import com.pelvaro.hdx.client.icaprofile.ProfileFactory;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.Session;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import app.android.AndroidUtil;
import java.time.Duration;

import sessionhost.HostSession;
import testpeer.SessionHostRule;
import sessionservice.SessionManager;

/**
 * The session screen: the session manager starts ReceiverViewActivity for a session it holds; the
 * activity builds its layout, its first layout pass starts the engine, the engine connects to the
 * stand-in session host on loopback and the host's drawing reaches the screen's canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionScreenTest {
    @Rule
    public final SessionHostRule host = new SessionHostRule();
    private Session session;
    /** The last session screen opened. */
    private ActivityController<ReceiverViewActivityMultiprocess> controller;

    /** A session still connected ends here, while this test's app stands, not when the host stops after it. */
    @After
    public void endSession() throws Exception {
        if (session != null && session.hasStack()) {
            session.disconnect();
            waitFor(() -> !session.hasStack());
        }
    }

    /** Opens the session screen for a session against the host; returns it once the host's frame shows. */
    private ReceiverViewActivity openScreen() throws Exception {
        return openScreen(host.desktopIca());
    }

    private ReceiverViewActivity openScreen(String ica) throws Exception {
        ReceiverViewActivity screen = startScreen(ica);
        waitFor(() -> drawn(screen, 5, 5, 0x204080));
        HostSession served = host.getSession();
        assertTrue("the screen's engine did not connect (" + (served == null ? "no connection" : served.ended) + ")",
                served != null && served.connected);
        assertTrue("the host's frame did not reach the screen", drawn(screen, 5, 5, 0x204080));
        return screen;
    }

    /** Opens the session screen for a session of this ICA text, as the session manager does, without waiting for its host. */
    private ReceiverViewActivity startScreen(String ica) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager manager = SessionManager.getInstance();
        manager.init(app);
        manager.setApplication(app);
        Intent launch = new Intent().putExtra("IntentKeyIcaFile", ica + "EncryptionLevelSession=None\r\n");
        PropertySource profile = ProfileFactory.buildProfile(new String[0][], launch, null,
                name -> LogHelper.createLogger(4, 256L, name));

        // As the session manager holds a session before it starts its screen.
        SessionManagerClient client = SessionManagerClient.getInstance();
        SessionInitializer initializer = new SessionInitializer(manager, app);
        initializer.preEngineInit(launch, profile);
        session = initializer.createEngine(client.sessions, 7);
        AndroidUtil.startSessionActivity(manager, 7, launch);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReceiverViewActivityMultiprocess.class.getName(), started.getComponent().getClassName());

        controller = Robolectric.buildActivity(ReceiverViewActivityMultiprocess.class, started);
        ReceiverViewActivity screen = controller.setup().windowFocusChanged(true).get();
        assertNotNull("the screen built no layout", screen.displayFlags);
        return screen;
    }

    @Test
    public void sessionScreenConnectsAndShowsTheHostsFrame() throws Exception {
        openScreen();
        assertTrue(session.hasStack());
    }

    /** A tap on the session view reaches the host as a click: its marker shows where the tap was. */
    @Test
    public void tapOnTheScreenMovesTheHostsMarker() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View view = screen.findViewById(R.id.receiver_view);
        tap(view, 100, 100); // the first touch closes the session menu
        tap(view, 100, 100);
        // The host draws its marker (40x40, its second colour for the second click) where the
        // click landed on its desktop: the tap's point through the screen's viewport.
        ViewportInfo viewport = screen.displayFlags.getViewportInfo2();
        int x = viewport.convertDisplayPointToViewport(100, ViewportInfo.Axis.HORIZONTAL);
        int y = viewport.convertDisplayPointToViewport(100, ViewportInfo.Axis.VERTICAL);
        waitFor(() -> drawn(screen, x, y, 0xE0C020));
        assertTrue("the tap did not reach the host as a click at " + x + "," + y, drawn(screen, x, y, 0xE0C020));
    }

    /** A mouse click on the session view reaches the host as a click where the pointer was. */
    @Test
    public void mouseClickMovesTheHostsMarker() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View view = screen.findViewById(R.id.receiver_view);
        tap(view, 10, 10); // closes the session menu
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(mouse(t, MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY));
        view.dispatchTouchEvent(mouse(t + 50, MotionEvent.ACTION_UP, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewportInfo viewport = screen.displayFlags.getViewportInfo2();
        int x = viewport.convertDisplayPointToViewport(100, ViewportInfo.Axis.HORIZONTAL);
        int y = viewport.convertDisplayPointToViewport(100, ViewportInfo.Axis.VERTICAL);
        waitFor(() -> drawn(screen, x, y, 0xE0C020));
        assertTrue("the mouse click did not reach the host at " + x + "," + y, drawn(screen, x, y, 0xE0C020));
    }

    private static MotionEvent mouse(long time, int action, int buttons) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 100;
        return MotionEvent.obtain(time, time, action, 1, props, coords, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /** A key typed on the session view reaches the host, which grows its bar at the bottom left. */
    @Test
    public void keyTypedOnTheScreenGrowsTheHostsBar() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View view = screen.findViewById(R.id.receiver_view);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        waitFor(() -> !drawn(screen, 15, 455, 0x204080));
        assertFalse("the key did not change the host's drawing", drawn(screen, 15, 455, 0x204080));
    }

    /** Text the host places on the clipboard reaches the device's; text copied on the device reaches the host. */
    @Test
    public void clipboardTextCrossesBothWays() throws Exception {
        ReceiverViewActivity screen = openScreen();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        host.getSession().placeClipboard("from the host");
        waitFor(() -> clipboard.hasPrimaryClip() && "from the host".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
        assertEquals("from the host", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

        clipboard.setPrimaryClip(ClipData.newPlainText(null, "from the app"));
        waitFor(() -> "from the app".equals(host.getSession().clientClipboard));
        assertEquals("from the app", host.getSession().clientClipboard);
    }

    /** A click on the host's logoff box logs off: the session ends and its screen closes. */
    @Test
    public void logoffEndsTheSessionAndClosesTheScreen() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View view = screen.findViewById(R.id.receiver_view);
        ViewportInfo viewport = screen.displayFlags.getViewportInfo2();
        tap(view, 10, 10); // closes the session menu
        tap(view, viewport.convertSessionPointToDisplay(600, ViewportInfo.Axis.HORIZONTAL),
                viewport.convertSessionPointToDisplay(25, ViewportInfo.Axis.VERTICAL));
        waitFor(() -> screen.isFinishing());
        assertEquals("logoff", host.getSession().ended);
        assertTrue("the session screen stayed open", screen.isFinishing());
        assertFalse(session.hasStack());
    }

    /** Back on the session screen disconnects: the host sees the session end and the screen closes. */
    @Test
    public void backDisconnectsAndClosesTheScreen() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View view = screen.findViewById(R.id.receiver_view);
        tap(view, 10, 10); // closes the session menu
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> host.getSession().ended != null);
        assertEquals("disconnect", host.getSession().ended);
        assertTrue("the session screen stayed open", screen.isFinishing());
        waitFor(() -> !session.hasStack()); // the session's own teardown ends before endSession looks
    }

    /** The screen reopened for a session that has ended (as from the recent screens) closes. */
    @Test
    public void screenOfAnEndedSessionCloses() throws Exception {
        SessionManagerClient.getInstance();
        Intent reopened = new Intent(RuntimeEnvironment.getApplication(), ReceiverViewActivityMultiprocess.class)
                .putExtra("sessionID", "8");
        ReceiverViewActivity screen = Robolectric.buildActivity(ReceiverViewActivityMultiprocess.class, reopened).create().get();
        assertTrue("the session screen stayed open", screen.isFinishing());
    }

    /** A pinch spreading on the session view zooms in: less of the session shows. */
    @Test
    public void pinchZoomsTheViewport() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View view = screen.findViewById(R.id.receiver_view);
        tap(view, 10, 10); // closes the session menu
        float before = screen.displayFlags.getViewportInfo2().getZoomFactor();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_DOWN, 1, 0));
        view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(pinch(t + i * 20, MotionEvent.ACTION_MOVE, 2, i * 10));
        }
        view.dispatchTouchEvent(pinch(t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        view.dispatchTouchEvent(pinch(t + 240, MotionEvent.ACTION_UP, 1, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue("the pinch did not zoom in", screen.displayFlags.getViewportInfo2().getZoomFactor() > before);
    }

    /** Two fingers about the view's middle, spread apart by spread pixels each. */
    private static MotionEvent pinch(long time, int action, int fingers, int spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 120 - spread : 200 + spread;
            coords[i].y = 150;
        }
        return MotionEvent.obtain(time, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The keyboard button of the session menu brings up the soft keyboard; text the IME commits reaches the host. */
    @Test
    public void keyboardButtonShowsTheSoftKeyboardAndImeTextReachesTheHost() throws Exception {
        ReceiverViewActivity screen = openScreen();
        screen.findViewById(R.id.keyboardButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue("the soft keyboard did not come up", shadowOf(imm).isSoftInputVisible());

        InputConnection ime = screen.findViewById(R.id.receiver_view).onCreateInputConnection(new EditorInfo());
        ime.commitText("a", 1);
        waitFor(() -> !drawn(screen, 15, 455, 0x204080));
        assertFalse("the IME's text did not reach the host", drawn(screen, 15, 455, 0x204080));
    }

    /** Four quick taps on the zoom button show the session's stats over the session. */
    @Test
    public void zoomButtonTapsShowTheStatsOverlay() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View zoom = screen.findViewById(R.id.zoomButton);
        for (int i = 0; i < 4; i++) {
            zoom.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no stats overlay", hasText(screen.getWindow().getDecorView(), "HDX engine:"));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A presentation display that comes up during the session shows the session there too. */
    @Test
    public void secondDisplayShowsTheSession() throws Exception {
        openScreen();
        int id = ShadowDisplayManager.addDisplay("w640dp-h480dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        ShadowDisplayManager.changeDisplay(id, "w640dp-h480dp");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue("the session is not shown on the second display", shown instanceof Presentation && shown.isShowing());
    }

    /** When the device's screen grows (a window resized, a display changed), the session's size follows it. */
    @Test
    public void sessionSizeFollowsTheScreen() throws Exception {
        ReceiverViewActivity screen = openScreen();
        int orientation = screen.getResources().getConfiguration().orientation;
        assertEquals(320, screen.sessionCoordinator.getSizeCalculator().getWidth(orientation));
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        screen.findViewById(R.id.receiver_view).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(640, screen.sessionCoordinator.getSizeCalculator().getWidth(orientation));
    }

    /**
     * A session whose host can't be reached tells so in an error dialog on its screen, with the
     * process lifecycle started as on a device (the manifest's provider); nothing covers it (the
     * logon is not done), its OK ends the session and the screen, and the next launch opens.
     */
    @Test
    public void unreachableHostShowsAnErrorDialogThenTheNextLaunchOpens() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.pelvaro.Receiver.lifecycle-process");
        // The session manager keeps the first context it is given: this test's app is to see what the session starts.
        java.lang.reflect.Field context = SessionManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(SessionManager.getInstance(), null);
        startScreen(host.desktopIca().replace(":" + host.getPort(), ":9")); // no host, no frame: the error is waited for
        ActivityController<ReceiverViewActivityMultiprocess> refused = controller;
        String message = RuntimeEnvironment.getApplication().getString(R.string.connectErrorMessage);
        waitFor(() -> shownAlert(message) != null);
        AlertDialog error = shownAlert(message);
        assertNotNull("no error dialog", error);
        assertTrue("a dialog covers the error", error == ShadowDialog.getLatestDialog());
        // as the start does, an activity asked for would open: an empty dialog queue's would take the error to it
        assertNull("the app opened another screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> refused.get().isFinishing() && SessionManagerClient.getInstance().sessions.isEmpty());
        assertTrue("the session screen stayed open", refused.get().isFinishing());

        openScreen();
        // The app leaves, so that the process lifecycle (static here) is stopped for later tests.
        controller.pause().stop().destroy();
        refused.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The session menu hides on a touch and its floating handle brings it back, so that pan mode turns off again. */
    @Test
    public void floatingHandleBringsTheMenuBackAndPanModeTurnsOff() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View handle = screen.findViewById(R.id.floatingButton);
        tap(screen.findViewById(R.id.receiver_view), 10, 10); // closes the session menu
        assertEquals(View.GONE, screen.toolbarMenu.getVisibility());
        assertTrue("no handle while the menu is hidden", handle.isShown());
        tap(handle, 5, 5);
        assertEquals(View.VISIBLE, screen.toolbarMenu.getVisibility());
        screen.findViewById(R.id.zoomButton).performClick(); // pan mode on; the menu hides
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("pan mode is not on", screen.overlayView.isShown());
        tap(handle, 5, 5);
        screen.findViewById(R.id.zoomButton).performClick();
        assertFalse("pan mode stayed on", screen.overlayView.isShown());
    }

    private static AlertDialog shownAlert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog instanceof AlertDialog && dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Where the device has picture-in-picture, Back puts the session there and it stays connected. */
    @Test
    public void backGoesToPictureInPictureWhereTheDeviceHasIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ReceiverViewActivity screen = openScreen();
        View view = screen.findViewById(R.id.receiver_view);
        tap(view, 10, 10); // closes the session menu
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("the session did not go to picture-in-picture", screen.isInPictureInPictureMode());
        assertFalse(screen.isFinishing());
        assertEquals(null, host.getSession().ended);
    }

    /** Ctrl+Alt+Backspace asks whether to disconnect; OK disconnects the session. */
    @Test
    public void ctrlAltBackspaceAsksThenDisconnects() throws Exception {
        ReceiverViewActivity screen = openScreen();
        View view = screen.findViewById(R.id.receiver_view);
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no disconnect question", dialog != null && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> host.getSession().ended != null);
        assertEquals("disconnect", host.getSession().ended);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    interface Check {
        boolean done() throws Exception;
    }

    /** Runs the main looper until the check holds, for up to a minute. */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 2400 && !check.done(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    static boolean drawn(ReceiverViewActivity screen, int x, int y, int rgb) {
        IReadFrameBuffer frame = screen.displayFlags.getFlipChain().readFrameBuffer(false);
        int[] pixels = frame.getBasePixels();
        int at = y * frame.getWidth() + x;
        return pixels != null && frame.getWidth() > 5 && at < pixels.length && (pixels[at] & 0xFFFFFF) == rgb;
    }
}
