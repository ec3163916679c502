package tunnel;

import android.content.Context;

import com.pelvaro.mvpn.mitm.ProxyConnectionHandler;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.net.Socket;

/**
 * Hands each connection that the proxy accepts to a connection handler of its own, on the
 * proxy's shared threads, so that the accept loop goes on at once.
 */
public class TunnelHandler {
    private final TunnelConfiguration configuration;
    private final String userAgent;

    public TunnelHandler(TunnelConfiguration configuration, String userAgent) {
        this.configuration = configuration;
        this.userAgent = userAgent;
    }

    public void handleConnection(final Socket socket, final Context context) {
        final ProxyConnectionHandler handler = new ProxyConnectionHandler(configuration, configuration.getSplitTunnelRules());
        ExecutorHolder.getExecutor().submit(() -> handler.handleProxyRequest(socket, context, userAgent));
    }
}
