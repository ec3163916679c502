/*
 * Declares a settings view with loading toggling and settings display, and its ErrorListener is
 * typed on ValueListener.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface SettingsView extends ErrorListener<ValueListener> {
    void onLoadingChanged(boolean loading);

    void showSettings();
}
