/*
 * Exercises BtReader against a fake of the PC/SC Bluetooth status service, which Robolectric
 * serves for one bind intent. StatusService answers every query with 0 or an empty map and records
 * only the callback the client registers, so the test can fire reader events from the service
 * side. Events turns each callback into a string in arrival order. The first test binds and lets
 * the main looper deliver the connection. It then fires two events and checks the order the app
 * saw them in, and checks that unbinding unregisters the callback. The second test shows that the
 * probe finds no reader when the bind action cannot be bound.
 */
package com.galrinex.android.pcsclite.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback;
import com.galrinex.android.pcsc.IRemotePcscServiceBtStatus;
import com.pelvaro.client.Receiver.repository.smartcard.BtReaderProbe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The Bluetooth reader client against the PC/SC service's Bluetooth status interface. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BtReaderTest {
    /**
     * The same action string is used to register the fake and, in the second test, to make binding
     * fail.
     */
    private static final String ACTION = "com.galrinex.android.pcsclite.service.ipc.action.BIND_BTSTATUS";

    /** The remote service: keeps the client's callback as the service app would. */
    static class StatusService extends IRemotePcscServiceBtStatus.Stub {
        /**
         * Set by register and cleared by unregister, so null here means the client is not
         * subscribed.
         */
        IRemotePcscClientBtStatusCallback client;
        public int connect(String reader) { return 0; }
        public int connectionState() { return 0; }
        public void cancelConnect() { }
        public int waitOnStatusChange(int timeout) { return 0; }
        public int driverVersion() { return 0; }
        public int readerVersion() { return 0; }
        public int cryptoVersion() { return 0; }
        public void registerBtStatusCallback(IRemotePcscClientBtStatusCallback cb) { client = cb; }
        public void unregisterBtStatusCallback(IRemotePcscClientBtStatusCallback cb) { client = null; }
        public int connectionStateOf(String reader) { return 0; }
        public int driverVersionOf(String reader) { return 0; }
        public int readerVersionOf(String reader) { return 0; }
        /**
         * An empty map means no paired readers are reported.
         */
        public java.util.Map getPairedReaders() { return new java.util.HashMap(); }
    }

    static class Events implements BtStatusCallback {
        /**
         * Filled in call order; the test compares the list's toString, so both the order and the
         * exact wording matter.
         */
        final List<String> seen = new ArrayList<>();
        public void onBtStatusBound(BtReader reader) { seen.add("bound"); }
        public void onBtStatusUnbound() { seen.add("unbound"); }
        public void onBluetoothReaderConnected(String a) { seen.add("connected " + a); }
        public void onBluetoothReaderDisconnected(String a) { seen.add("disconnected " + a); }
        public void onBluetoothReaderFailedToConnectTo(String a, int r) { seen.add("failed " + a + " " + r); }
        public void onBluetoothReaderConnectionProgressTo(String a, int p) { seen.add("progress " + a + " " + p); }
    }

    @Test
    public void readerEventsReachTheAppThroughTheBoundService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatusService service = new StatusService();
        // The first service app that BtReader tries.
        Intent intent = new Intent(ACTION).setPackage("com.galrinex.android.credential.service");
        // Maps exactly this intent, the action plus the package, to the fake's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.galrinex.android.credential.service", "BtStatusService"), service);
        BtReader reader = new BtReader(app);
        Events events = new Events();
        assertTrue(reader.register(events, null));
        assertTrue(reader.bindBtReader());
        // The service connection is delivered on the main looper; until it runs, the client has
        // not registered its callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.client);
        // These calls reach the client's stub in-process, and the assertion that follows, with no
        // idle, shows the events arrive without a looper pass.
        service.client.bluetoothReaderConnected("00:11:22:33:44:55");
        service.client.bluetoothReaderConnectionProgressTo("00:11:22:33:44:55", 40);
        assertEquals("[bound, connected 00:11:22:33:44:55, progress 00:11:22:33:44:55 40]", events.seen.toString());
        reader.unbindBtReader();
        // Unbinding went through unregisterBtStatusCallback, which nulled the field.
        assertNull(service.client);
    }

    @Test
    public void readerProbeFindsNoReaderWithoutTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // Every bind for this action now fails, so the probe cannot reach a service.
        shadowOf(app).declareActionUnbindable(ACTION);
        assertFalse(BtReaderProbe.getInstance().isReaderPresent(app));
    }
}
