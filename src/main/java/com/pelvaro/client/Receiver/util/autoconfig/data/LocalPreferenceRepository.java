/*
 * Applies a fetched configuration record to the app's local preferences and to the auto-config
 * registry database. saveConfigurationProxy is the main path. It writes the record's preference
 * metadata and values through PreferenceDataSource, records the user input and store URL in the
 * Registry, then starts a background load of the config store. Each database step opens its own
 * AutoConfigDbHelper in try-with-resources, so no connection is held between calls.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import analytics.AnalyticsTracker;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettings;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.model.Registry;
import com.pelvaro.client.Receiver.util.autoconfig.model.RegistryNotion;
import com.pelvaro.client.Receiver.util.autoconfig.model.UserInput;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Setting;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;
import com.pelvaro.client.Receiver.util.ReceiverSettingsHelper;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.koin.java.KoinJavaComponent;

import app.featureflag.FeatureFlags;
import org.koin.core.qualifier.QualifierKt;

public class LocalPreferenceRepository implements PreferenceRepository {

  /**
   * Runs the deferred save from saveConfiguration when addStoreResult is false.
   */
  public Executor executor;
  private static final String TAG = "LocalPreferenceRepo";
  private final UtilityProvider utilityProvider;
  private final PreferenceDataSource preferenceDataSource;

  public LocalPreferenceRepository(final UtilityProvider utilityProvider,
      final Executor executor,
      final PreferenceDataSource preferenceDataSource) {
    this.utilityProvider = utilityProvider;
    this.executor = executor;
    this.preferenceDataSource = preferenceDataSource;
  }

  /**
   * Sets every collaborator to null; deleteNonUISettingsFromStorage and getRegistryNotion use none
   * of them.
   */
  public LocalPreferenceRepository() {
    this.utilityProvider = null;
    this.executor = null;
    this.preferenceDataSource = null;
  }

  @SuppressLint("ApplySharedPref")
  @Override
  public void deleteNonUISettingsFromStorage(final Context context) {
    HashMap<String, Object> nonUIMap = WorkspaceNonUISettings.Companion.getDefaultValForNonUISettingsMap();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // Each key that is present is removed with its own synchronous commit; keys absent from the
    // default SharedPreferences are skipped.
    nonUIMap.keySet().forEach(key -> {
      if (prefs.contains(key)) {
        prefs.edit().remove(key).commit();
      }
    });
  }

  @Override
  public void saveConfiguration(final Context context, final String item, final ConfigurationRecord configRecord, final AtomicBoolean addStoreResult) {
    // When addStoreResult is true, the save runs on the calling thread and has finished when this
    // returns. When it is false, the whole save is queued on the executor and this returns at
    // once.
    if (addStoreResult.get()) {
      saveConfigurationProxy(context, item, configRecord, addStoreResult);
    } else {
      executor.execute(() -> saveConfigurationProxy(context, item, configRecord, addStoreResult));
    }
  }

  @Override
  public RegistryNotion getRegistryNotion(final Context context) {
    try (AutoConfigDbHelper helper = new AutoConfigDbHelper(context)) {
      return Registry.load(helper);
    }
  }

  @Override
  public void revertAllToDefaults(final Context context) {
    try (AutoConfigDbHelper helper = new AutoConfigDbHelper(context)) {
      Set<PreferenceMetaData> preferenceMetaData = PreferenceMetaData.findAll(helper);
      // Only preferences the user has not changed are reverted; user-modified ones keep their
      // values.
      Set<PreferenceMetaData> notModifiedByUser = preferenceMetaData.stream()
          .filter(metaData -> !metaData.isModified())
          .collect(Collectors.toSet());

      AppLog.info(TAG, String.format(Locale.US, "revertAllToDefaults: From %d reverting %d",
          preferenceMetaData.size(), notModifiedByUser.size()));

      // Re-enables user override and restores the defaults for those preferences, then turns off
      // config-service SD card access.
      preferenceDataSource.allowUserOverride(notModifiedByUser, helper);
      preferenceDataSource.restorePreferenceDefaults(notModifiedByUser);
      ReceiverSettingsHelper.setConfigServiceSdCardAccess(context, false);

    } catch (Exception e) {
      AppLog.error(TAG, "revertAllToDefaults: Failed with: " + e.getLocalizedMessage());
    }
  }

  /**
   * Preferences from all settings are merged into one set, so duplicates collapse by
   * PreferenceMetaData equality. Metadata is stored before values, then preferences missing from
   * this set are handed back to the user. commitAll runs after the helper has been closed.
   */
  void saveConfiguration(final Context context, final ConfigurationRecord configRecord) {
    List<Setting> settings = configRecord.getSettings();
    // A record without settings changes nothing, and commitAll is not called either.
    if (settings == null) {
      AppLog.warn(TAG, "saveConfiguration: Settings object is null, skipping.");
      return;
    }

    try (AutoConfigDbHelper helper = new AutoConfigDbHelper(context)) {
      Set<PreferenceMetaData> metaDataSet = settings.stream()
          .flatMap(setting -> setting.getPreferences().stream())
          .collect(Collectors.toSet());
      preferenceDataSource.updateMetadataList(metaDataSet, helper);
      preferenceDataSource.updatePreferencesValues(metaDataSet);
      preferenceDataSource.allowUserOverrideOnNoLongerConfigured(metaDataSet, helper);
    }

    preferenceDataSource.commitAll();
  }


  /**
   * If the migration feature is enabled and the record has a migration URL, stores the migration details in the registry
   */
  void saveMigrationUrlInDb(final Registry registry, final ConfigurationRecord configRecord) {
    // Only changes the Registry object passed in; updateUserInput saves it afterwards. A blank
    // storefront validity is stored as an empty string. The migration helper is resolved from Koin
    // by name only when a config store URL is already set.
    if (FeatureFlags.getInstance().isEnabled(R.string.rfandroid_7770_sf_to_ws_migration) &&
        !TextUtils.isEmpty(configRecord.getMigrationUrl())) {

      registry.setMigrationUrl(configRecord.getMigrationUrl());
      registry.setStoreFrontValidUntil(!TextUtils.isEmpty(configRecord.getStoreFrontValid()) ? configRecord.getStoreFrontValid() : "");

      if (registry.getConfigStoreUrl() != null && !TextUtils.isEmpty(registry.getConfigStoreUrl())) {
        KoinJavaComponent.get(CloudMigrationHelper.class, QualifierKt.named("cloudMigrationHelper"))
            .processConfigStoreUrl(registry.getConfigStoreUrl());
      }
    }
  }

  /**
   * Saves the record, then stores any non-empty user input together with the record's URL, then
   * starts loading the config store in the background. When addStoreResult is true, it also logs
   * an error if no GDPR info was persisted for the record's URL; this check only reports.
   */
  public void saveConfigurationProxy(final Context context, String item, final ConfigurationRecord configRecord, final AtomicBoolean addStoreResult) {
    final String configStoreUrl = configRecord.getUrl();
    saveConfiguration(context, configRecord);
    if (item != null && !item.isEmpty()) {
      updateUserInput(context, item, configStoreUrl, configRecord);
    }
    ReceiverHelper.loadConfigStoreInBackground();

    if (addStoreResult.get() && !AnalyticsTracker.hasGdprInfo(configRecord.getUrl())) {
      AppLog.error(TAG, "Failed to persist GDPR information for config service store " + configRecord.getUrl());
    }
  }

  @Override
  public void updateUserInput(final Context context, final String userInput, final String configStoreUrl, final ConfigurationRecord configRecord) {
    // Loads the existing registry, overwrites the input, the URL (only when one is given), the
    // migration data (only when there is a record) and the timestamp, then saves everything in one
    // call.
    try (AutoConfigDbHelper helper = new AutoConfigDbHelper(context)) {
      Registry registry = Registry.load(helper);

      registry.setInput(userInput);
      if (configStoreUrl != null) {
        registry.setConfigStoreUrl(configStoreUrl);
      }
      if (configRecord != null) {
        saveMigrationUrlInDb(registry, configRecord);
      }

      // Stored in seconds, so 1,234,567 ms becomes 1,234.
      registry.setUserInputTimestamp(System.currentTimeMillis() / 1000L);

      boolean saveRegistryResult = registry.save(helper);
      // Email inputs are also added to the user-input history, whether or not the registry save
      // succeeded; a failure there is only logged.
      if (utilityProvider.isEmail(userInput)) {
        if (!UserInput.addNew(helper, userInput)) {
          AppLog.println(TAG, "updateUserInput: Couldn't update user input", 4);
        }
      }

      if (saveRegistryResult) {
        AppLog.info(TAG, "updateUserInput: Done.");
      } else {
        AppLog.info(TAG, "updateUserInput: Failed!");
      }
    }
  }
}
