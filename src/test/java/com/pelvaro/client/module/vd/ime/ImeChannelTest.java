package com.pelvaro.client.module.vd.ime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.module.vd.HostWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** IME: bind negotiation by version and caps, unknown commands passed over, then the keyboard layout and the IME compartment states sent to the host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImeChannelTest {
    // bind request: header, server version, 2 ignored bytes, 2 caps (keyboard layout, client IME)
    private static byte[] bindRequest(int version) {
        return new byte[] {16, 0, 1, 0, (byte) version, 0, 0, 2, 4, 0, 1, 0, 4, 0, 2, 0};
    }

    @Test
    public void version2BindWithBothCapsIsAnswered() throws Exception {
        ImeVirtualDriver driver = new ImeVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        wire.consumeData(bindRequest(2), 0, 16);
        driver.processCommand();
        assertArrayEquals(new byte[] {16, 0, 2, 0, 2, 8, 0, 2, 4, 0, 1, 0, 4, 0, 2, 0}, wire.sent.toByteArray());
    }

    @Test
    public void version1BindIsConsumedButNotAnswered() throws Exception {
        ImeVirtualDriver driver = new ImeVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        wire.consumeData(bindRequest(1), 0, 16);
        driver.processCommand();
        assertEquals(0, wire.sent.size());
        assertEquals(0, wire.available());
    }

    @Test
    public void unknownCommandBodyIsSkipped() throws Exception {
        ImeVirtualDriver driver = new ImeVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        wire.consumeData(new byte[] {8, 0, 9, 0, 0, 0, 0, 0}, 0, 8);
        wire.consumeData(bindRequest(2), 0, 16);
        driver.processCommand();
        driver.processCommand();
        assertArrayEquals(new byte[] {16, 0, 2, 0, 2, 8, 0, 2, 4, 0, 1, 0, 4, 0, 2, 0}, wire.sent.toByteArray());
    }

    @Test
    public void japaneseLayoutSyncIsFollowedByTheThreeCompartmentStates() {
        ImeVirtualDriver driver = new ImeVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        driver.syncKeyboardLayoutToServer("00000411", "ja-JP");
        byte[] sent = wire.sent.toByteArray();
        assertEquals(42 + 3 * 8, sent.length);
        assertArrayEquals(new byte[] {42, 0, 4, 0, 4, 0, 0, 16, 0, 5, 0, 26, 0, 8, 0, 0}, Arrays.copyOf(sent, 16));
        assertEquals("ja-JP00000411", new String(sent, 16, 26, StandardCharsets.UTF_16LE));
        assertArrayEquals(new byte[] {8, 0, 18, 0, 0, 0, 0, 0, 8, 0, 19, 0, 0, 0, 0, 0, 8, 0, 20, 0, 0, 0, 0, 0},
                Arrays.copyOfRange(sent, 42, 66));
    }
}
