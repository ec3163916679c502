package com.pelvaro.sdk.appcore.api;

/**
 * Class containing the ids of app events
 */

public class MamSdkEvent {
    /**
     * Callback that receives app event notifications.
     *
     */
    public interface EventCallback {

        /**
         * Called when the below event occurs
         * App Locked/Unlocked/LoggedOut
         *
         * @param eventId     event id of type String
         */
        void onEvent(String eventId);
    }

    /**
     * String with eventId specifying app is Locked
     */
    public static final String APP_LOCKED = "AppLocked";

    /**
     * String with eventId specifying app is UnLocked
     */
    public static final String APP_UNLOCKED = "AppUnlocked";

    /**
     * String with eventId specifying app is Logged Out
     */
    public static final String APP_LOGGED_OUT = "AppLoggedOut";
}
