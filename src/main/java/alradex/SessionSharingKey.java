/*
 * Captures the profile values that decide whether two launches may share a process, and tests
 * whether a list holds an equal key.
 */
package alradex;

import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.icaprofile.ProfileFactory;

import java.util.ArrayList;

public class SessionSharingKey {
    private boolean seamless;
    private String sessionId;
    private boolean sslEnabled;
    private String connectionAddress;
    private int connectionPort;

    /**
     * All five fields are read once from the profile, and the class offers no way to change them.
     */
    public SessionSharingKey(PropertySource profileProvider) {
        sessionId = ProfileFactory.getSessionSharingKey(profileProvider);
        seamless = ProfileFactory.isTwiMode(profileProvider);
        sslEnabled = ProfileFactory.isSslEnabled(profileProvider);
        connectionAddress = ProfileFactory.getGatewayHost(profileProvider);
        connectionPort = ProfileFactory.getGatewayPort(profileProvider);
    }

    /**
     * Non-seamless keys are never found, so they are never shared. Otherwise keys match when their
     * toString text is equal, meaning all five fields agree. Two keys differing only in port, say
     * 443 and 444, do not match.
     */
    public static boolean containsKey(ArrayList<SessionSharingKey> list, SessionSharingKey key) {
        if (!key.isSeamless()) return false;
        for (SessionSharingKey key1 : list) {
            if (key1.toString().equals(key.toString())) return true;
        }
        return false;
    }

    public boolean isSeamless() {
        return seamless;
    }

    @Override
    public String toString() {
        return  "SessionSharingKey: " + sessionId +
                " isSeamless: " + seamless +
                " isSSLEnabled: " + sslEnabled +
                " connectionAddress: " + connectionAddress +
                " connectionPort: " + connectionPort;
    }
}
