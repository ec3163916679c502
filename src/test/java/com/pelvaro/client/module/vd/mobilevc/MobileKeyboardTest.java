package com.pelvaro.client.module.vd.mobilevc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.HostWire;
import com.pelvaro.hdx.client.gui.ViewportInfoView;
import com.pelvaro.hdx.client.session.SessionComponents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cursor.CursorLocation;
import geometry.CursorPosition;

/** Mobile features: after bind commit, the host's keyboard show request reaches the session's device controller with its edit field. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MobileKeyboardTest {
    private static final byte[] BIND_COMMIT = {10, 0, 3, 0, 0, 0, 4, 0, 0, 0};
    // keyboard show (129): type 1, state flags 2, capitalization, return key, edit field (10,20)-(110,60)
    private static final byte[] KEYBOARD_SHOW = {30, 0, (byte) 129, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0,
            10, 0, 0, 0, 20, 0, 0, 0, 110, 0, 0, 0, 60, 0, 0, 0};

    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

    private MRVirtualDriver driver() {
        ViewportInfoView canvas = new ViewportInfoView(new CursorLocation() {
            @Override
            public void moveTo(int x, int y) {
            }

            @Override
            public void getPosition(CursorPosition into) {
                into.set(0, 0);
            }
        });
        canvas.setDeviceController((IMobileDeviceController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMobileDeviceController.class}, (proxy, method, args) -> {
                    calls.add(new Object[] {method.getName(), args});
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                }));
        MRVirtualDriver driver = new MRVirtualDriver();
        driver.setDisplay(new SessionComponents(canvas, null, null));
        driver.driverStart();
        return driver;
    }

    private static void feed(MRVirtualDriver driver, HostWire wire, byte[] packet) throws Exception {
        wire.consumeData(packet, 0, packet.length);
        driver.processCommand();
    }

    private Object[] nextCall(String name) throws InterruptedException {
        for (Object[] call; (call = calls.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (call[0].equals(name)) {
                return call;
            }
        }
        return null;
    }

    @Test
    public void keyboardShowRequestShowsTheKeyboardOverTheEditField() throws Exception {
        MRVirtualDriver driver = driver();
        HostWire wire = HostWire.attach(driver);
        feed(driver, wire, BIND_COMMIT);
        feed(driver, wire, KEYBOARD_SHOW);
        Object[] call = nextCall("showKeyboard");
        Object[] args = (Object[]) call[1];
        assertEquals(2, args[0]);
        assertEquals(new Rect(10, 20, 110, 60), args[1]);
    }

    @Test
    public void keyboardShowBeforeBindCommitIsIgnored() throws Exception {
        MRVirtualDriver driver = driver();
        HostWire wire = HostWire.attach(driver);
        feed(driver, wire, KEYBOARD_SHOW);
        feed(driver, wire, BIND_COMMIT);
        // commands run in order: a keyboard call would come before the commit's callback hand-over
        Object[] call;
        do {
            call = calls.poll(60, TimeUnit.SECONDS);
            assertNotEquals("showKeyboard", call[0]);
        } while (!call[0].equals("setMrVcEventsCallback"));
    }
}
