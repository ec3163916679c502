package com.pelvaro.client.Receiver.util.autoconfig.data;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.model.RegistryNotion;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Exposes only a limited list of operations to interact with payload data.
 *
 */
public interface PreferenceRepository {
    /**
     * Loads the registry notion for payload.
     *
     * @return The {@link RegistryNotion} object containing the managed data.
     */
    RegistryNotion getRegistryNotion(Context context);

    /**
     * Reverts managed preferences to their defaults.
     */
    void revertAllToDefaults(Context appContext);

    /**
     * Wraps the data operation of updating a configuration.
     *
     * @param appContext    Application's context.
     * @param notification  Notification payload.
     * @param configuration The payload record.
     */
    void saveConfiguration(Context appContext,
                           String notification,
                           ConfigurationRecord configuration,
                           AtomicBoolean notifyDelete);

    /**
     * Applies user-entered configuration together with the message and JSON payload that go with
     * it.
     */
    void updateUserInput(Context appContext, String fcmMessage,
                         String json, ConfigurationRecord configurationRecord);

    /**
     * Helper to delete all saved CWA Non UI setting from internal storage.
     *
     * @param context Application's context.
     */
    void deleteNonUISettingsFromStorage(Context context);
}
