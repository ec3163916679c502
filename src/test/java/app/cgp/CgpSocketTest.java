package app.cgp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CgpSocketTest {

    /**
     * With nothing received, available() answers 0 at once in both tunnels; the lower socket's
     * one-second read timeout would show a wait for network data as an error.
     */
    @Test
    public void availableWithNothingBufferedDoesNotWait() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket lower = new Socket(loopback, server.getLocalPort());
             Socket peer = server.accept()) {
            lower.setSoTimeout(1000);
            ConnectionCallbacks noRetry = new ConnectionCallbacks() {
                public Socket retrySocket(IOException e) { return null; }
                public boolean shouldRetry(Exception e) { return false; }
                public void onConnect() { }
                public void onDisconnect() { }
            };
            ChannelCallback contract = new ChannelCallback() {
                public void onData(byte[] data) { }
                public void onClose(int status) { }
            };
            assertEquals(0, new CgpSocket(lower, noRetry, contract, null, false).getInputStream().available());

            CgpSocket2 socket2 = new CgpSocket2();
            socket2.socketIn = lower.getInputStream();
            assertEquals(0, socket2.getInputStream().available());
        }
    }
}
