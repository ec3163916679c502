package com.pelvaro.client.Receiver.common;

import com.pelvaro.client.Receiver.repository.android.AppContextHolder;

/**
 * The app's default preferences, reached through the application context that AppContextHolder
 * keeps, for callers that have no context of their own.
 */
public class SharedPreferencesHelper extends AppPreferences {

    public SharedPreferencesHelper() {
        super(AppContextHolder.Companion.getAppContext());
    }
}
