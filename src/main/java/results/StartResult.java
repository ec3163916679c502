package results;

import com.pelvaro.client.pasdk.beacon.IHubSession.ConnectEvent;

/**
 * Outcome of posting a launch file to a hub: the session token and Location header on success,
 * the connect event that explains a failure otherwise.
 */
public class StartResult {
    private final boolean success;
    private final String token;
    private final String location;
    private final ConnectEvent event;

    private StartResult(boolean success, String token, String location, ConnectEvent event) {
        this.success = success;
        this.token = token;
        this.location = location;
        this.event = event;
    }

    public static StartResult succeeded(String token, String location) {
        return new StartResult(true, token, location, ConnectEvent.HUB_LAUNCHED);
    }

    public static StartResult failed(ConnectEvent event) {
        return new StartResult(false, "", "", event);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }

    public String getLocation() {
        return location;
    }

    public ConnectEvent getEvent() {
        return event;
    }
}
