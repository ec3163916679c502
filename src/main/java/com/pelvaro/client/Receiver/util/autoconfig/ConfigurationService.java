/*
 * Contract for discovery-based setup from user input and for refreshing a named account's
 * configuration, with results delivered through Consumer callbacks, plus starting and stopping
 * periodic refreshes.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

public interface ConfigurationService {
    void configure(Context context, String input, Consumer<DiscoverySignInData> consumer);
    void updateConfiguration(@NonNull Context context, @NonNull String accountName,
                             Consumer<ConfigurationUpdateResult> consumer, Boolean discoveryRequired);
    void schedulePeriodicConfig(@NonNull Context context);
    void cancelPeriodicConfiguration(@NonNull Context context);
}
