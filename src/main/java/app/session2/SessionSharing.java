/*
 * Decides whether a launch profile can be served by a running session. isSessionShared needs a
 * session in state 3 that is logged on and allows sharing, a profile whose InitialProgram starts
 * with "#", matching SSL settings and a matching SessionSharingKey. Any NotConnectedException
 * counts as no match.
 */
package app.session2;

import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.NotConnectedException;
import com.pelvaro.hdx.client.session.Session;

public class SessionSharing{

    protected static boolean matchesSslSetting(Session session, PropertySource profile) throws NotConnectedException {
        // The top-level SSLEnable wins; the user WFClient key is read only when it is absent, and
        // missing in both places means false.
        Boolean sslEnable = PropertySource.PropertyReader.getOptionalBoolean(profile, "SSLEnable");
        if (sslEnable == null) {
            String key = PropertySource.PropertyReader.buildKey("user", "WFClient", "SSLEnable");
            sslEnable = PropertySource.PropertyReader.getOptionalBoolean(profile, key);
        }
        boolean sslEnabled = (sslEnable == null) ? false : sslEnable.booleanValue();
        return sslEnabled == session.isSharedSession();
    }

    /**
     * Gives three results: null when the profile has no key, false for "Off" in any case,
     * otherwise exact equality with the session's key.
     */
    protected static Boolean getSharingKeyMatch(Session session, PropertySource profile) {
        String sharingKey = profile.getProperty("SessionSharingKey");
        if (sharingKey == null) {
            return null;
        }
        if (sharingKey.equalsIgnoreCase("Off")) {
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(sharingKey.equals(session.getSharingKey()));
    }

    public static boolean isSessionShared(Session session, PropertySource profile) {
        boolean result = false;

        try {
            if (session.getSessionState() == 3 && session.isLoggedOn() && isSharedProgram(profile) && isSharingAllowed(session, profile) && matchesSslSetting(session, profile)) {
                Boolean sharingKeyMatches = getSharingKeyMatch(session, profile);
                // A profile without SessionSharingKey gets null here and falls through to false,
                // so it never shares.
                if (sharingKeyMatches != null) {
                    return sharingKeyMatches;
                }
            }
        } catch (NotConnectedException e) {
        }
        return result;
    }

    protected static boolean isSharingAllowed(Session session, PropertySource profile) {
        // An absent TWIDisableSessionSharing allows sharing; otherwise the negated value read is
        // used as the allow flag, combined with the session's own setting.
        Boolean twiSharingAllowed = PropertySource.PropertyReader.getOptionalBoolean(profile, "TWIDisableSessionSharing");
        boolean twiSharingAllowedLocal = twiSharingAllowed == null ? true : !twiSharingAllowed.booleanValue();
        return session.isSessionSharingAllowed() && twiSharingAllowedLocal;
    }

    protected static boolean isSharedProgram(PropertySource profile) {
        String initialProgram = profile.getProperty("InitialProgram");
        if (initialProgram == null) {
            return false;
        }
        // For example, "#Notepad" counts as shared and "Notepad" does not; a missing
        // InitialProgram never does.
        return initialProgram.startsWith("#");
    }

}
