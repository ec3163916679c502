package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.ui.activities.StoreBrowserActivity;
import com.pelvaro.client.Receiver.usecases.StoreJobTest;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storehost.StoreHost;
import testpeer.SessionHostRule;

/**
 * A desktop of the stand-in store launched from the store browser: its ICA text comes from the
 * store, the HDX launcher and the session manager open the session screen, which connects to the
 * stand-in session host that the ICA text names and shows its drawing; a second app of the store joins
 * that session.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDesktopLaunchTest {
    @Rule
    public final SessionHostRule sessionHost = new SessionHostRule();
    private StoreHost store;
    private StoreFrontStore added;

    @After
    public void stop() {
        koin.context.KoinTestReset.endEarlierSessions(); // before the session host stops
        store.stop();
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void launchingTheStoresDesktopShowsTheHostsDrawing() throws Exception {
        ReceiverViewActivity shown = launch("Office Desktop");
        assertTrue("the session host's drawing did not reach the screen", SessionScreenTest.drawn(shown, 5, 5, 0x204080));
        assertEquals("127.0.0.1:" + sessionHost.getPort(), shown.session.getProfile().getProperty("Address"));
    }

    /** After a logoff ends the first session, the same app run launches the desktop again. */
    @Test
    public void desktopLaunchesAgainAfterLogoff() throws Exception {
        ReceiverViewActivity first = launch("Office Desktop");
        View view = first.findViewById(R.id.receiver_view);
        ViewportInfo viewport = first.displayFlags.getViewportInfo2();
        SessionScreenTest.tap(view, 10, 10); // closes the session menu
        SessionScreenTest.tap(view, viewport.convertSessionPointToDisplay(600, ViewportInfo.Axis.HORIZONTAL),
                viewport.convertSessionPointToDisplay(25, ViewportInfo.Axis.VERTICAL));
        // The session's end drops it from the session manager, as its process's end would.
        SessionScreenTest.waitFor(() -> first.isFinishing() && !SessionManagerClient.getInstance().hasSessions());
        assertEquals("logoff", sessionHost.getSession().ended);
        assertTrue("the second launch's screen shows no session", launch("Office Desktop").session.hasStack());
    }

    /** A second app launched from the store while the first one's session runs starts in that session (the store's sharing key). */
    @Test
    public void secondAppFromTheStoreStartsInTheRunningSession() throws Exception {
        launch("Notepad");
        launch("Calculator");
        assertEquals("[#\"Calculator\"]", sessionHost.getSession().launched.toString());
        assertEquals(1, SessionManagerClient.getInstance().sessions.size());
    }

    /**
     * Taps the resource of that title in the store browser; returns the session screen once the host's frame
     * shows, or null once the host started the program in its running session.
     */
    private ReceiverViewActivity launch(String title) throws Exception {
        if (store == null) {
            koin.context.KoinTestReset.endEarlierSessions();
            koin.context.KoinTestReset.emptyStoreDatabase();
            store = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest")
                    .withSetting("store.Guest.resources", "Notepad,Calculator,Desktop").withSetting("session.port", String.valueOf(sessionHost.getPort())).start();
            added = StoreJobTest.addStore(store.baseUrl());
        }
        // A tap on the resource in the store browser downloads its ICA text and hands it to the launcher.
        Activity current = Robolectric.buildActivity(StoreBrowserActivity.class,
                new Intent().putExtra("storeID", added.getTitle())).setup().get();
        RecyclerView list = current.findViewById(R.id.browser_list);
        SessionScreenTest.waitFor(() -> list.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.res_tv_title);
            if (name.getText().toString().equals(title)) {
                name.performClick();
            }
        }
        ReceiverViewActivity screen = null;
        for (int i = 0; i < 2400 && screen == null && !startedInSession(title); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                if (current instanceof ReceiverViewActivity && ((ReceiverViewActivity) current).session != null) {
                    screen = (ReceiverViewActivity) current;
                }
            }
        }
        if (startedInSession(title)) {
            return null;
        }
        assertNotNull("no session screen opened, nor did the running session start " + title, screen);
        ReceiverViewActivity shown = screen;
        SessionScreenTest.waitFor(() -> SessionScreenTest.drawn(shown, 5, 5, 0x204080));
        return shown;
    }

    private boolean startedInSession(String program) {
        return sessionHost.getSession() != null && sessionHost.getSession().launched.contains("#\"" + program + "\"");
    }
}
