package com.pelvaro.client.Receiver.util.autoconfig;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Bridges server-managed preferences and local user changes: which keys are locked, which the user
 * modified, and how to reset them.
 */
public interface PreferencesService {
    /**
     * This method retrieves a set of strings which indicate
     * preferences that cannot be locally overwritten.
     *
     * The provided consumer is notified of this request.
     *
     * @param consumer The callback for set of keys that can not be overridden.
     */
    void getNonUserOverridableKeys(Consumer<Set<String>> consumer);

    /**
     * This method marks the preference corresponding to the given key as modified.
     *
     * @param key the key to be used for marked the preference modified.
     */
    void markPreferenceAsModified(String key);

    /**
     * Restore the platform specified default for all preferences known to the storage.
     *
     * @param context the platform specific context.
     * @param input the StoreInput associated with the store for which defaults are needed.
     * @param useCaseHandler the handler responsible for performing the necessary functions.
     * @param runnable a call back to be executed when not empty.
     */
    void restoreToDefaults(final Context context, final IStoreRepository.StoreInput input,
                           final UseCaseHandler useCaseHandler, Runnable runnable);

    /**
     * Register for changes to user override of preferences.
     *
     * @param consumer the callback notified when a preference is marked as modified.
     */
    void setOnMarkPreferenceAsModifiedListener(Consumer<Boolean> consumer);
}
