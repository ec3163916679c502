/*
 * Builds a CGPSDKSocketImpl over a real loopback socket to a local ServerSocket, with a scripted
 * CGPSDKNative whose recv drives the callbacks. The first recv reports the session accepted, and
 * each later recv reports the channel open or refused according to channelOpens. The gateway side
 * writes two bytes 300 ms apart, so each arrives in its own read. startSocket is expected to
 * return true once both steps succeed, and to throw a CGPException carrying the matching error
 * code when the channel is refused or the peer closes.
 */
package com.pelvaro.sdk.cgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.sdk.cgp.exception.CGPException;
import com.pelvaro.sdk.cgp.impl.CGPSDKSocketImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The CGP socket waits for the session's handshake and its service channel, fed by what the lower
 * socket receives; the native session (not on this machine) is played by a scripted one that
 * accepts on its first bytes and opens the channel (or refuses it) on its second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CGPSDKSocketImplTest {

    /**
     * Connects the lower socket before the test calls accept, which works because the server
     * socket's backlog holds the pending connection.
     */
    private static CGPSDKSocketImpl socketTo(ServerSocket peer, boolean channelOpens, StringBuilder ticket) throws Exception {
        Socket lower = new Socket("127.0.0.1", peer.getLocalPort());
        // The events callback ignores everything it is given.
        CGPEvent events = new CGPEvent() {
            public void onError(CGPException exp) { }
            public void onSuccess(byte[] data, long clxmtpTime) { }
        };
        // The ticket is passed in as bytes and is expected to reach connect(String) as the string
        // "ticket-1", which is appended to the builder.
        return new CGPSDKSocketImpl(lower, "ticket-1".getBytes(StandardCharsets.UTF_8), events, (user, consumer) -> new CGPSDKNative() {
            // Counts the recv calls made on this one native instance.
            int received;
            public int configure() { return 0; }
            public int connect(String securityTicket) { ticket.append(securityTicket); return 0; }
            public int connect(String c, String k, byte[] t) { return 0; }
            public int connect(String a, String b, String c, String d, String e, String f, String g, int h, int i, int j, int k) { return 0; }
            public int destroySession() { return 0; }
            public int recv(byte[] data, int off, int len) {
                // Post-increment means only the first call sees 0 and accepts the session, and
                // every later call answers the channel request.
                if (received++ == 0) {
                    user.sessionAccepted();
                } else {
                    consumer.connectionOpenResponse(channelOpens);
                }
                // Reports all len bytes as consumed.
                return len;
            }
            public void resume() { }
            public void secureLog(int logLevel, String message) { }
            // Reports the whole buffer as sent without writing it anywhere.
            public int send(byte[] data, int off, int len) { return len; }
            public void suspend() { }
        });
    }

    /** The gateway's two answers, in two reads: the handshake, then the channel's. */
    private static void feed(Socket gateway) {
        // Writes from its own thread because startSocket blocks the test thread while it waits.
        new Thread(() -> {
            try {
                gateway.getOutputStream().write(1);
                gateway.getOutputStream().flush();
                // The pause keeps the two bytes in separate reads, so the handshake and the
                // channel answer arrive one after the other.
                Thread.sleep(300);
                gateway.getOutputStream().write(2);
            } catch (Exception ignore) {
            }
        }).start();
    }

    @Test
    public void startsOnceTheHandshakeAndTheServiceChannelAreDone() throws Exception {
        // A backlog of 1 is enough for the single client connection.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            StringBuilder ticket = new StringBuilder();
            CGPSDKSocketImpl socket = socketTo(peer, true, ticket);
            try (Socket gateway = peer.accept()) {
                feed(gateway);
                assertTrue(socket.startSocket());
                // The ticket must reach the session unchanged.
                assertEquals("ticket-1", ticket.toString());
            }
        }
    }

    @Test
    public void aRefusedChannelOrAClosedPeerFailsTheStart() throws Exception {
        // A backlog of 2, because two clients connect in turn to the same server socket.
        try (ServerSocket peer = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            CGPSDKSocketImpl refused = socketTo(peer, false, new StringBuilder());
            try (Socket gateway = peer.accept()) {
                feed(gateway);
                refused.startSocket();
                // fail throws an AssertionError, which the CGPException catch below does not
                // catch.
                fail();
            } catch (CGPException e) {
                // The error code is compared through its string form.
                assertEquals("ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED", String.valueOf(e.getErrorCode()));
            }
            CGPSDKSocketImpl closed = socketTo(peer, true, new StringBuilder());
            // The peer is closed without sending anything, so the handshake never completes.
            peer.accept().close();
            try {
                closed.startSocket();
                fail();
            } catch (CGPException e) {
                assertEquals("ERROR_CGP_HANDSHAKE_FAILED", String.valueOf(e.getErrorCode()));
            }
        }
    }
}
