package app.cgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import capability.BindCapability;
import capability.ReliabilityCapability;

import java.io.ByteArrayOutputStream;
import java.net.ProtocolException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The CGP core's opening exchange: signature and bind request out, the host's bind response in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CgpCoreBindTest {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private boolean accepted;

    private CgpCore newCore() {
        CgpCoreListener listener = new CgpCoreListener() {
            public void onOutputClosed() { }
            public void onIdle() { }
            public void sessionAccepted() { accepted = true; }
            public void sessionResumed() { }
            public void writeData(byte[] buf, int offset, int length) { sent.write(buf, offset, length); }
        };
        ChannelCallback transport = new ChannelCallback() {
            public void onData(byte[] data) { }
            public void onClose(int status) { }
        };
        return new CgpCore(listener, new ChannelService[0], transport);
    }

    /** The host's answer: its signature, then a bind response carrying the given capability. */
    private static byte[] bindResponse(byte[] capability) {
        byte[] sig = CgpConstant.SIGNATURE;
        byte[] out = new byte[sig.length + 6 + capability.length];
        System.arraycopy(sig, 0, out, 0, sig.length);
        int i = sig.length;
        out[i++] = (byte) (5 + capability.length); // command, flags, 2 reserved, count, capability
        out[i++] = 2; // CGP_BIND_RESPONSE
        out[i++] = 0;
        out[i++] = 0;
        out[i++] = 0;
        out[i++] = 1;
        System.arraycopy(capability, 0, out, i, capability.length);
        return out;
    }

    @Test
    public void reliableSessionIsAcceptedOnTheHostsBindResponse() throws Exception {
        CgpCore core = newCore();
        core.enableReliability();
        core.connect();
        byte[] out = sent.toByteArray();
        byte[] sig = CgpConstant.SIGNATURE;
        assertArrayEquals(sig, Arrays.copyOf(out, sig.length));
        assertEquals("bind request", 1, out[sig.length + 1]);

        byte[] reply = bindResponse(new ReliabilityCapability(7, new byte[] {1, 2, 3}, 0, null).toBytes());
        // Delivered in two pieces, as a socket may split it.
        core.receive(reply, 0, 5);
        core.receive(reply, 5, reply.length - 5);
        assertTrue(accepted);
        assertTrue(core.isConnected());
    }

    @Test
    public void wrongSignatureIsRejected() throws Exception {
        CgpCore core = newCore();
        core.connect();
        byte[] reply = bindResponse(new byte[0]);
        reply[1] ^= 0x20;
        try {
            core.receive(reply, 0, reply.length);
            fail("a foreign signature must be refused");
        } catch (ProtocolException expected) {
        }
        assertFalse(accepted);
    }

    @Test
    public void finishResponseReachesThePeerWhoseFinishFollowsOurs() throws Exception {
        CgpCore core = newCore();
        core.connect();
        byte[] reply = bindResponse(new BindCapability(new ChannelService[0]).toBytes());
        core.receive(reply, 0, reply.length);
        core.close(false);
        sent.reset();
        core.receive(new byte[] {4, 4, 0, 0, 0}, 0, 5); // the peer answers our finish request
        core.receive(new byte[] {4, 3, 0, 0, 0}, 0, 5); // then sends its own
        assertArrayEquals("our finish response", new byte[] {4, 4, 0, 0, 0}, sent.toByteArray());
    }
}
