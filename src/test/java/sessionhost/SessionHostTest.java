package sessionhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvaro.hdx.client.capability.ServerVersionCap;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/**
 * The stand-in host through the opening exchange, a click, clipboard text and a logoff, with the
 * client's packets laid out as ICA30WinstationDriver and ClipboardVirtualDriver write them (the
 * session stack itself is not in the build yet); the host's capability is read by the client's own
 * ServerVersionCap.
 */
public class SessionHostTest {
    private DataInputStream in;
    private OutputStream out;

    @Test
    public void sessionConnectsDrawsTakesInputAndLogsOff() throws Exception {
        SessionHost host = new SessionHost("127.0.0.1", 0, false, 640, 480, null);
        try (Socket socket = new Socket("127.0.0.1", host.start())) {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            byte[] detect = new byte[6];
            in.readFully(detect);
            assertArrayEquals(HostSession.DETECT, detect);
            out.write(detect);

            byte[] init = packet(0x00);
            assertEquals(7, init[0]);
            assertEquals(1, new ServerVersionCap(init, 1 + (init[3] & 0xff)).getServerFamily());
            out.write(initResponse("Thinwire", 9, 1));
            out.write(initResponse("Clipboard", 17, 0));
            assertEquals(0, packet(0x02)[2]); // init connect: success
            out.write(new byte[] {0x04, 0, 0});

            assertEquals((byte) 0x90, virtualWrite(9)[0]);
            assertEquals((byte) 0x9F, virtualWrite(9)[0]);
            assertEquals(1, virtualWrite(17)[0]); // clipboard init request

            out.write(new byte[] {0x0D, 100, 0, 50, 0, 2}); // left button down at 100,50
            virtualWrite(9);
            int[] marker = host.getSession().lastDrawn.get(2);
            assertArrayEquals(new int[] {80, 30, 40, 40}, Arrays.copyOf(marker, 4));

            // the client places text; the host asks for it and takes it
            out.write(clip(3, 3, 13, 0, 0, 1, 0, 0, 0));
            assertEquals(4, virtualWrite(17)[0]);
            out.write(clip(5, 0, 13, 6, 0, 'h', 'i', 0));
            out.write(new byte[] {0x0D, 0x44, 2, 20, 0, 2}); // click in the logoff box
            assertEquals(1, packet(0x05)[0]);
            assertEquals("hi", host.getSession().clientClipboard);
            out.write(new byte[] {0x0A, 1, 0});
            socket.shutdownOutput();
            assertEquals(-1, in.read());
            assertEquals("logoff", host.getSession().ended);
        } finally {
            host.stop();
        }
    }

    private byte[] packet(int command) throws Exception {
        assertEquals(command, in.readUnsignedByte());
        byte[] p = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
        in.readFully(p);
        return p;
    }

    private byte[] virtualWrite(int channel) throws Exception {
        assertEquals(0x31, in.readUnsignedByte());
        byte[] p = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
        assertEquals(channel, in.readUnsignedByte());
        in.readFully(p);
        return p;
    }

    /** One module of the init response: 36-byte module header, then the channel mask. */
    private static byte[] initResponse(String name, int channel, int modulesAfter) {
        byte[] m = new byte[3 + 40];
        m[0] = 0x01;
        m[1] = 40;
        m[3] = 40;
        m[5] = (byte) modulesAfter;
        m[6] = 3; // virtual driver
        System.arraycopy(name.getBytes(), 0, m, 9, name.length());
        int mask = 1 << channel;
        for (int i = 0; i < 4; i++) {
            m[39 + i] = (byte) (mask >> 8 * i);
        }
        return m;
    }

    /** A clipboard packet of two-byte fields as a virtual write on channel 17. */
    private static byte[] clip(int... fields) {
        byte[] p = new byte[4 + fields.length * 2];
        p[0] = 0x31;
        p[1] = (byte) (fields.length * 2);
        p[3] = 17;
        for (int i = 0; i < fields.length; i++) {
            p[4 + 2 * i] = (byte) fields[i];
            p[5 + 2 * i] = (byte) (fields[i] >> 8);
        }
        return p;
    }
}
