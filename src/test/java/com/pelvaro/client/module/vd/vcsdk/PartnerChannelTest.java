/*
 * Connects PartnerVirtualDriver to an in-process IVCService stub and checks data flowing both
 * ways. The stub records each icaDataArrival payload in a shared list and keeps the IVCCallback it
 * receives at driverStart. While the failing flag is set, it throws RemoteException. The first
 * test sends host data to the service and a reply back through the callback. The second makes one
 * delivery fail, then checks that later host data and callback sends reach neither side.
 */
package com.pelvaro.client.module.vd.vcsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.os.RemoteException;

import com.pelvaro.client.module.vd.HostWire;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.ivcsdk.IVCCallback;
import com.pelvaro.ivcsdk.IVCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Partner channels: host data reaches the partner's service, and what the service sends through its callback reaches the host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PartnerChannelTest {
    /**
     * Holds the payload arrays in arrival order; the first test reads index 0.
     */
    private final List<byte[]> arrived = new ArrayList<>();
    /**
     * This is set only in driverStart, so a test must start the driver before calling
     * callback.sendData.
     */
    private IVCCallback callback;
    /**
     * The second test sets this flag around one processCommand so that exactly one delivery
     * throws.
     */
    private boolean failing;

    private final IVCService service = new IVCService.Stub() {
        @Override public boolean canLoad() { return true; }
        @Override public boolean initializeDriver() { return true; }
        @Override public void driverStart(IVCCallback cb) { callback = cb; }
        @Override public void driverShutdown() { }
        @Override public int getMaxVersionNumber() { return 1; }
        @Override public int getMinVersionNumber() { return 1; }
        @Override public String getDisplayName() { return "Partner"; }
        @Override public String getVCName() { return "PARTNER"; }
        @Override public byte[] getDriverInfo() { return new byte[0]; }

        @Override
        public void icaDataArrival(byte[] data) throws RemoteException {
            if (failing) {
                throw new RemoteException("service gone");
            }
            arrived.add(data);
        }
    };

    private PartnerVirtualDriver driver() {
        // The trailing lambda ignores whatever message the driver passes to it.
        return new PartnerVirtualDriver(service, new ComponentName("partner", "partner.Service"),
                new VirtualDriverParameters("Partner", 1, 1, "PARTNER", 8192, 1, 0), message -> { });
    }

    @Test
    public void hostDataReachesTheServiceAndItsRepliesReachTheHost() throws Exception {
        PartnerVirtualDriver driver = driver();
        HostWire wire = HostWire.attach(driver);
        // This test runs initialize before driverStart, while the second test calls only
        // driverStart.
        driver.initialize(null);
        driver.driverStart();
        wire.consumeData(new byte[] {1, 2, 3}, 0, 3);
        driver.processCommand();
        // The three bytes arrive unchanged as one array from one processCommand.
        assertArrayEquals(new byte[] {1, 2, 3}, arrived.get(0));

        // Offset 1 and length 2 select {8, 7} from the four bytes, and only those reach the host.
        callback.sendData(new byte[] {9, 8, 7, 6}, 1, 2);
        assertArrayEquals(new byte[] {8, 7}, wire.sent.toByteArray());
    }

    @Test
    public void aFailedServiceGetsNoMoreDataAndSendsNothing() throws Exception {
        PartnerVirtualDriver driver = driver();
        HostWire wire = HostWire.attach(driver);
        driver.driverStart();
        failing = true;
        wire.consumeData(new byte[] {1}, 0, 1);
        try {
            // The stub's RemoteException must come out of processCommand; reaching the next line
            // fails the test.
            driver.processCommand();
            throw new AssertionError("the failure was not passed on");
        } catch (RemoteException expected) {
        }
        failing = false;
        wire.consumeData(new byte[] {2}, 0, 1);
        // With failing cleared, the stub would accept this delivery, so an empty list afterwards
        // shows the driver no longer forwards to the service.
        driver.processCommand();
        callback.sendData(new byte[] {5}, 0, 1);
        assertEquals(0, arrived.size());
        // An empty wire shows that the callback send after the failure is dropped too.
        assertEquals(0, wire.sent.size());
    }
}
