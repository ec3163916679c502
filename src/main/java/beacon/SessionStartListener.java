/*
 * Callback for a session start: a token and location, or a failure event.
 */
package beacon;

import com.pelvaro.client.pasdk.beacon.IHubSession.ConnectEvent;

public interface SessionStartListener {
    public void onConnected(String session_id, String locationHeader);
    public void onConnectFailed(ConnectEvent event);
}
