package reconnect;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.hdx.client.icaprofile.MutableIcaProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.util.LocalizableException;

import app.logging2.Logger2;

/**
 * The session's default auto client reconnect: when the connection drops (state 5) the session
 * asks for a reconnect, and the session is connected again on its handler with the reconnect
 * cookie the server handed out, while getReconnecting tells the engine it is a reconnect.
 */
public class ReconnectController implements AutoReconnector {
    private final Session session;
    private final Handler handler;
    private final MutableIcaProfile reconnectProfile = new MutableIcaProfile();
    private byte[] cookie;
    private int acrTimeoutMs;
    private volatile boolean reconnecting;

    public ReconnectController(Session session, PropertySource profile, Handler handler, Context context) {
        this.session = session;
        this.handler = handler;
    }

    @Override
    public MutableIcaProfile getProfile() {
        return reconnectProfile;
    }

    @Override
    public void setAcrTimeout(int milliSeconds) {
        acrTimeoutMs = milliSeconds;
    }

    @Override
    public void setCookie(byte[] cookie) {
        this.cookie = cookie;
    }

    @Override
    public byte[] getCookie() {
        return cookie;
    }

    @Override
    public boolean getReconnecting() {
        return reconnecting;
    }

    @Override
    public void requestReconnect() {
        handler.post(() -> reconnect());
    }

    private void reconnect() {
        reconnecting = true;
        try {
            Logger2.info("ReconnectController", "Reconnecting (ACR timeout " + acrTimeoutMs + " ms)");
            session.connect();
        } catch (LocalizableException | IllegalStateException e) {
            Logger2.error("ReconnectController", "Reconnect failed", e);
        } finally {
            reconnecting = false;
        }
    }
}
