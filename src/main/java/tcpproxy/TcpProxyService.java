/*
 * Opens proxied TCP connections over channels. openConnection sends a framed host:port request,
 * records the caller's listener under the new channel and returns a ProxyChannel wrapping it.
 * Channel events then look up the listener in the connections table. Events for unknown channels
 * are dropped, while onChannelOpened and a nonzero data status remove the entry.
 */
package tcpproxy;

import app.cgp.ByteBuffer2;
import app.cgp.Channel;
import app.cgp.ChannelService;
import util.VarInt;

import java.util.Hashtable;

public final class TcpProxyService extends ChannelService {
    /**
     * Maps each Channel to its ProxyListener. Hashtable methods are synchronized, so callbacks and
     * openConnection can use it from different threads.
     */
    private final Hashtable connections;

    public TcpProxyService() {
        super("Citrix.TcpProxyService", 1);
        connections = new Hashtable();
    }

    // layout: marker byte 1, varint body length, body, trailing 16-bit control value
    private byte[] buildFrame(byte[] body, int control) {
        // For a 6-byte body whose length fits in one varint byte, n is 1 + 1 + 6 + 2 = 10.
        int n = 1 + VarInt.sizeOf(body.length) + body.length + 2;
        byte[] out = new byte[n];
        out[0] = 1;
        // writeVarInt returns the position just past the length it wrote, where the body starts.
        int pos = VarInt.writeVarInt(out, 1, body.length);
        System.arraycopy(body, 0, out, pos, body.length);
        VarInt.writeCompact(out, pos + body.length, control);
        return out;
    }

    private byte[] toBytes(String s) {
        // Encodes with the platform default charset.
        return s.getBytes();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onChannelOpened(Channel ch) {
        ProxyListener listener = (ProxyListener) connections.get(ch);
        if (listener == null) {
            return;
        }
        connections.remove(ch);
        listener.onClosed();
    }

    @Override
    public void onChannelData(Channel ch, ByteBuffer2 buf, int flags, int status) {
        ProxyListener listener = (ProxyListener) connections.get(ch);
        if (listener == null) {
            return;
        }
        // Status 0 means the far end accepted. For any other value the entry is removed first, so
        // later data for the channel is ignored.
        boolean ok = status == 0;
        if (!ok) {
            connections.remove(ch);
        }
        listener.connectionOpenResponse(ok);
    }

    @Override
    public void onReceive(Channel ch, ByteBuffer2 buf) {
        ProxyListener listener = (ProxyListener) connections.get(ch);
        if (listener == null) {
            return;
        }
        listener.consumeData(buf.getData(), buf.getPosition(), buf.getRemaining());
    }

    public ProxyChannel openConnection(String host, int rdpPort, final ProxyListener listener) {
        // Host h and port 3389 give the 6-byte body "h:3389", which is framed with control value
        // 3.
        byte[] payload = toBytes(host + ":" + rdpPort);
        final Channel ch = createChannel(false, 2, buildFrame(payload, 3));
        connections.put(ch, listener);
        return new ProxyChannel() {
            @Override
            public void writeData(byte[] buf, int length, int status) {
                ch.write(buf, length, status);
            }

            @Override
            public void close() {
                ch.close(0);
            }
        };
    }
}
