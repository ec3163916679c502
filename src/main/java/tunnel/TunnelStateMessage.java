package tunnel;

import android.content.Context;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.sdk.appcore.model.TunnelState;

/**
 * A message of the tunnel to the app: its status code with the tunnel's state at that time.
 */
public class TunnelStateMessage {
    private final Context context;
    private final TunnelState tunnelState;
    private final ResponseStatusCode statusCode;

    public TunnelStateMessage(Context context, TunnelState tunnelState, ResponseStatusCode statusCode) {
        this.context = context;
        this.tunnelState = tunnelState;
        this.statusCode = statusCode;
    }

    public Context getContext() {
        return context;
    }

    public TunnelState getTunnelState() {
        return tunnelState;
    }

    public ResponseStatusCode getStatusCode() {
        return statusCode;
    }
}
