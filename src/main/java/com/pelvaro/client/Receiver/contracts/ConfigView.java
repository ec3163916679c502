/*
 * Declares the callbacks for a configuration display, with its ErrorListener typed on
 * ConfigurationHandler. It receives discovery sign-in data, an MamSdk instance, loading changes,
 * status messages and a configuration error signal. Unlike the other methods, one of them returns
 * a value: it hands back a ManagedAppConfiguration.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.mdm.api.models.ManagedAppConfiguration;
import com.pelvaro.sdk.appcore.api.MamSdk;

public interface ConfigView extends ErrorListener<ConfigurationHandler> {
    void showDiscoveryResult(DiscoverySignInData signInData);

    void setMamSdk(MamSdk mamSdk);

    void onLoadingChanged(boolean loading);

    /**
     * The success flag and the message arrive together, so one call can report either outcome.
     */
    void showMessageStatus(boolean success, String message);

    /**
     * The only method here that returns something; the caller reads the managed configuration from
     * the view.
     */
    ManagedAppConfiguration getManagedConfig();

    void showConfigError();
}
