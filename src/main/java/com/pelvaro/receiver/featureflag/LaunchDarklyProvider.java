/*
 * Keeps one client key's feature flag values in memory, refreshes them from a remote evaluation
 * endpoint and stores them as rows through a content provider. The constructor seeds mFeatures
 * from stored rows, so values can be read before the first fetch. refreshFeatures checks the cache
 * window and the network, then calls fetchFeatures. fetchFeatures opens a connection through the
 * factory, parses the JSON reply into a FeatureSet, drops names missing from the UI feature JSON
 * and, on a change, replaces mFeatures and syncs the stored rows. Listeners added with addListener
 * are then called for old features that changed or disappeared. ProviderHostImpl supplies timing,
 * user data and storage to both the provider and its FeatureReport.
 */
package com.pelvaro.receiver.featureflag;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import app.logging2.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mFeatureEntries is only replaced under mFeaturesLock and the listener map is only touched under
 * its own monitor; mFeatures itself is swapped without a lock.
 */
public class LaunchDarklyProvider {

    private static final String LOG_TAG = "LaunchDarklyProvider";

    /**
     * Persists the last refresh time across restarts; the constructor sets its client key before
     * any read.
     */
    private RefreshTimestampStore mTimestampStore;
    private String mClientKey = null;
    private String mCustomPropertiesJson;
    private String mFeaturesJson;
    private String mApiKey;

    private ConnectionFactory mConnectionFactory;
    /**
     * Replaced as a whole by fetchFeatures and never edited in place, so refreshFeatures can hold
     * the previous set for comparison.
     */
    private FeatureSet mFeatures = null;
    /**
     * Zero means this instance has not refreshed yet, so getLastRefreshTime falls back to the
     * persisted value.
     */
    private long mLastRefreshTime = 0L;
    /**
     * Taken from the constructor's pollInterval; isRefreshDue compares elapsed milliseconds
     * against it.
     */
    private long mCacheDurationMillis;
    private Object mFeaturesLock;
    /**
     * Stored rows keyed by feature name; their row ids let syncFeatureEntries update or delete the
     * matching rows.
     */
    private HashMap<String, FeatureEntry> mFeatureEntries;
    /**
     * A name can hold several callbacks, and addListener appends without checking for duplicates.
     */
    private HashMap<String, ArrayList<LaunchDarklyService.FeatureCallback>> mListeners;
    private ProviderHost mHost;
    private FeatureReport mUserBuilder;
    private String mUserKey;

    private Handler mainHandler;

    /**
     * The constructor installs the default factory, which builds the evaluation URL from the
     * current user report; setConnectionFactory can replace it.
     */
    public interface ConnectionFactory {
        public HttpURLConnection openConnection() throws IOException;
    }

    public interface ProviderHost extends FeatureReport.FeatureReportSource {
        public long getCacheDuration();
        public boolean shouldRefreshAsync();

        public void notifyFeatureChanged(Context context, String featureName, Object newValue, boolean isRemoved);
        public void saveFeatures(Context context, FeatureSet features, String clientKey);

        public HashMap<String, Object> loadFeatures(String clientKey, Context context);

        public String getApiKey();

        void removeUnknownFeatures(Context context, FeatureSet newFeatures);

        long getLastRefreshTime();
        void setLastRefreshTime(long t);

        boolean isNetworkAvailable(Context context);
    }

    private class ProviderHostImpl implements ProviderHost {
        @Override
        public long getCacheDuration() {
            return mCacheDurationMillis;
        }

        @Override
        public void notifyFeatureChanged(Context context, String featureName, Object newValue, boolean isDeleted) {
            synchronized (mListeners) {
                ArrayList<LaunchDarklyService.FeatureCallback> callbacks = mListeners.get(featureName);
                if (callbacks != null) {
                    for (LaunchDarklyService.FeatureCallback callback : callbacks) {
                        if (callback != null) {
                            callback.onResult(newValue);
                        }
                    }
                }
            }
        }

        @Override
        public void populateCustomData(Context context, Bundle customData) {
            JSONObject customPropertiesObj;
            if (customData != null) {
                try {
                    // Parse the top level custom properties JSON object
                    customPropertiesObj = new JSONObject(mCustomPropertiesJson);
                    JSONArray jsonArray = customPropertiesObj.getJSONArray("CustomProperties");
                    JSONObject customPropertyObject;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        customPropertyObject = jsonArray.getJSONObject(i);
                        customData.putString(customPropertyObject.getString("name"), customPropertyObject.getString("value"));
                    }
                } catch (JSONException e) {
                    Logger2.log(LOG_TAG, "Json parsing error: " + e.getMessage(), 6);
                }
            }
        }

        @Override
        public void saveFeatures(Context context, FeatureSet features, String clientKey) {
            synchronized (mFeaturesLock) {
                mFeatureEntries = syncFeatureEntries(context, features, mFeatureEntries, clientKey);
            }
        }

        @Override
        public String getName() {
            if (TextUtils.isEmpty(mUserKey)) {
                return "ReceiverForAndroid";
            } else {
                return mUserKey;
            }
        }

        @Override
        public HashMap<String, Object> loadFeatures(String clientKey, Context context) {
            synchronized (mFeaturesLock) {
                HashMap<String, FeatureEntry> entries = FeatureEntry.loadByClientKey(clientKey, context);
                HashMap<String, Object> result = new HashMap<String, Object>();
                if (entries != null) {
                    for (String featureName : entries.keySet()) {
                        FeatureEntry entry = entries.get(featureName);
                        if (entry != null) {
                            result.put(entry.getFeatureName(), entry.getFeatureValue());
                        }
                    }
                }
                return result;
            }
        }

        @Override
        public String getApiKey() {
            return mApiKey;
        }

        @Override
        public void removeUnknownFeatures(Context context, FeatureSet newFeatures) {
            if (newFeatures != null) {
                List<Feature> features = newFeatures.listFeatures();
                for (Feature feature : features) {
                    if (!UiFeatureFlagManager.getInstance(context, mFeaturesJson).containsFeature(feature.getName()))  {
                        newFeatures.removeFeature(feature.getName());
                    }
                }
            }
        }

        @Override
        public long getLastRefreshTime() {
            if (mLastRefreshTime > 0) {
                return mLastRefreshTime;
            }
            return mTimestampStore.getLastRefreshTime();
        }

        @Override
        public void setLastRefreshTime(long t) {
            mTimestampStore.setLastRefreshTime(t);
            mLastRefreshTime = t;
        }

        @Override
        public boolean isNetworkAvailable(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        @Override
        public boolean shouldRefreshAsync() {
            return true;
        }
    }

    private class DefaultConnectionFactory implements ConnectionFactory {
        @Override
        public HttpURLConnection openConnection() throws IOException {
            return openEvaluationConnection();
        }
    }
    /**
     * The user report text is base64 encoded with URL-safe characters and no line wrapping, so it
     * fits into one path segment after the evaluation path.
     */
    private HttpURLConnection openEvaluationConnection() throws IOException {
        // On Android the default charset is UTF-8, which matches the decode two lines below.
        byte[] userBytes = mUserBuilder.toString().getBytes();
        byte[] encodedBytes = Base64.encode(userBytes,Base64.URL_SAFE + Base64.NO_WRAP); //user base 64 Encoded
        String encoded = new String(encodedBytes, "UTF-8");
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("app.launchdarkly.com")
                .path("msdk/eval/users/")
                .appendEncodedPath(encoded);
        HttpURLConnection connection = openUrlConnection(uriBuilder.toString(), "GET");
        connection.setRequestProperty("Content-Type", "application/json");
        return connection;
    }

    /**
     * Sets the api_key authorization header and a ten-second read timeout; no connect timeout is
     * set, so the platform default applies.
     */
    private HttpURLConnection openUrlConnection(String urlString, String method) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "api_key " + mHost.getApiKey());
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "*/*");
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * Order matters: mHost must exist before FeatureReport and loadFeatures, which both call into
     * it. Loading stored values makes getFeatureValue usable before any network fetch.
     */
    public LaunchDarklyProvider(Context context, String clientKey, String customPropertiesJson, String featuresJson, String apiKey, long pollInterval, String userKey) {
        mClientKey = clientKey;
        mCustomPropertiesJson = customPropertiesJson;
        mFeaturesJson = featuresJson;
        mApiKey = apiKey;
        mFeatures = null;
        mLastRefreshTime = 0;
        mCacheDurationMillis = pollInterval;
        mFeaturesLock = new Object();
        mFeatureEntries = new HashMap<String, FeatureEntry>();
        mListeners = new HashMap<String, ArrayList<LaunchDarklyService.FeatureCallback>>();
        // Used only when shouldRefreshAsync returns false.
        mainHandler = new Handler(Looper.getMainLooper());
        mUserKey = userKey;

        mTimestampStore = RefreshTimestampStore.getInstance(context);
        mTimestampStore.setClientKey(clientKey);

        mHost = new ProviderHostImpl();
        mUserBuilder = new FeatureReport(context, mHost);
        mFeatures = toFeatureSet(mHost.loadFeatures(clientKey, context));
        setConnectionFactory(new DefaultConnectionFactory());
    }

    /**
     * Does nothing unless the refresh reported SUCCESS_CHANGE.
     */
    private void dispatchFeatureChanges(boolean hasChanges, final Context context, final FeatureSet oldFeatures) {
        if (hasChanges){
            notifyChangedFeatures(context,mFeatures,oldFeatures);
        }
    }

    /**
     * A null map gives an empty set; for example, {"a":true} gives one feature named "a" with
     * value true.
     */
    public static FeatureSet toFeatureSet(HashMap<String, Object> features) {
        FeatureSet result = new FeatureSet();
        if (features != null) {
            for (String featureName : features.keySet()) {
                Feature feature = new Feature();
                feature.setName(featureName);
                feature.setValue(features.get(featureName));
                result.addFeature(featureName, feature);
            }
        }
        return result;
    }

    /**
     * Only names in the old set are reported: present in both but not equal means isDeleted false,
     * absent from the new set means true. Names that exist only in the new set raise no callback,
     * and a null old set reports nothing.
     */
    private void notifyChangedFeatures(Context context, FeatureSet newFeatures, FeatureSet oldFeatures) {
        if (oldFeatures != null) {
            for (Feature feature: oldFeatures.listFeatures()) {
                String name = feature.getName();
                if (newFeatures != null && newFeatures.hasFeature(name)) {
                    if (!feature.equals(newFeatures.getFeature(name))) {
                        mHost.notifyFeatureChanged(context, feature.getName(), feature.getValue(), false);
                    }
                } else {
                    mHost.notifyFeatureChanged(context, feature.getName(), feature.getValue(), true);
                }
            }
        }
    }

    /**
     * On 200, reads the whole body as UTF-8 and keeps only top-level String or Boolean values, so
     * {"a":true,"b":"x","c":3,"d":null} yields a and b. Any other code is parsed by Gson into
     * ErrorResponse. Any exception yields null. The stream and connection are closed in both
     * cases.
     */
    public static FeatureResponse parseResponse(HttpURLConnection connection) {
        int responseCode;
        FeatureResponse response = null;
        com.google.gson.Gson gson = new com.google.gson.Gson();
        InputStream inputStream = null;
        try {
            responseCode = connection.getResponseCode();
            connection.getErrorStream();
            Logger2.debug(LOG_TAG, "LaunchDarkly response, code : " + responseCode);
            // If the server sends no error body, the error stream can be null; the reader then
            // throws, and the catch logs it and returns null.
            inputStream = (responseCode == 200)? connection.getInputStream(): connection.getErrorStream();
            if (responseCode != 200) {
                Logger2.error(LOG_TAG, "Error while executing LaunchDarkly response, Response Code : " + responseCode);
                response = gson.fromJson(new com.google.gson.stream.JsonReader(new InputStreamReader(inputStream)), ErrorResponse.class);
            } else {
                String jsonString = org.apache.commons.io.IOUtils.toString(inputStream, "UTF-8");
                JSONObject messageObject = new JSONObject(jsonString);
                Iterator<String> iterator = messageObject.keys();
                FeatureSet features = new FeatureSet();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    Object value = messageObject.get(name);
                    if(value instanceof String || value instanceof Boolean) {
                        Feature feature = new Feature();
                        feature.setName(name);
                        feature.setValue(value);
                        features.addFeature(name, feature);
                    }
                }
                response = features;
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "Exception occurred while processing LaunchDarkly response : " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Due when no refresh was ever recorded or more than cacheDuration has passed. With a cache of
     * 3600000 and the last refresh at 1000000, now 4600001 gives elapsed 3600001 and is due, while
     * exactly 3600000 elapsed is not.
     */
    boolean isRefreshDue() {
        long lastSuccessfulFetch = mHost.getLastRefreshTime();
        long timeElapsedSinceLastUpdate = System.currentTimeMillis() - lastSuccessfulFetch;
        long cacheDuration = mHost.getCacheDuration();
        return lastSuccessfulFetch == 0 || timeElapsedSinceLastUpdate > cacheDuration;
    }

    /**
     * forced skips the cache check but not the network check. The fetch runs on the caller's
     * thread and does network I/O, so Android forbids calling this from the main thread. Fetch
     * exceptions are logged and leave the result FAIL. Dispatch is still scheduled but does
     * nothing then.
     */
    public void refreshFeatures(final Context context, boolean forced) {
        if (forced || isRefreshDue()) {
            // Captured before the fetch, because fetchFeatures replaces mFeatures on a change.
            final FeatureSet oldFeatures = mFeatures;
            RefreshResult result = RefreshResult.FAIL;
            if(mHost.isNetworkAvailable(context)) {
                long start = SystemClock.elapsedRealtime();
                try {
                    result = fetchFeatures(context);
                } catch (Exception ex) {
                    Logger2.exception(LOG_TAG, "Exception thrown = " + ex.getMessage(), ex);
                }
                long duration = SystemClock.elapsedRealtime() - start;
                Logger2.debug(LOG_TAG, "finished update, took = " + duration);
            } else {
                Logger2.debug(LOG_TAG, "Network not available");
            }
            // Made final so the dispatch lambda can capture it.
            final boolean hasChanges = result == RefreshResult.SUCCESS_CHANGE;
            Runnable dispatch = () -> dispatchFeatureChanges(hasChanges, context, oldFeatures);
            if (mHost.shouldRefreshAsync()) {
                Thread thread = new Thread(dispatch);
                thread.start();
            } else {
                mainHandler.post(dispatch);
            }
        } else {
            Logger2.debug(LOG_TAG, "Features refresh not required");
        }
    }

    /**
     * Creates the list for a key on first use, inside the same lock that notifyFeatureChanged
     * holds while iterating.
     */
    public void addListener(String key, LaunchDarklyService.FeatureCallback listener) {
        synchronized(mListeners) {
            ArrayList<LaunchDarklyService.FeatureCallback> callbacks = mListeners.get(key);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                mListeners.put(key, callbacks);
            }
            callbacks.add(listener);
        }
    }

    /**
     * Reads the current set without locking; what an unknown key returns depends on FeatureSet.
     */
    public Object getFeatureValue(String key) {
        return mFeatures.getFeatureValue(key);
    }

    /**
     * Returns FAIL for a null reply, an ErrorResponse or an I/O error. The refresh time is
     * recorded only after a FeatureSet is parsed, so any failure leaves the next refresh due.
     */
    public RefreshResult fetchFeatures(Context context) {
        Logger2.debug(LOG_TAG, "LaunchDarklyProvider refresh");
        RefreshResult result = RefreshResult.FAIL;
        FeatureResponse response = null;
        try {
            HttpURLConnection connection = mConnectionFactory.openConnection();
            response = parseResponse(connection);
            if (response == null) {
                Logger2.error(LOG_TAG, "Couldn't convert JSON response to java objects");
            } else if (response instanceof FeatureSet) {
                FeatureSet newFeatures = (FeatureSet)response;
                // Filtering first stops names outside the UI feature list from counting as a
                // change.
                mHost.removeUnknownFeatures(context, newFeatures);

                // Any nonzero comparison counts as a change, and then the new set replaces the old
                // one in memory before it is stored.
                if (FeatureSet.compareFeatures(mFeatures,newFeatures)!=0) {
                    result = RefreshResult.SUCCESS_CHANGE;
                    Logger2.info(LOG_TAG, "New LaunchDarkly features received.");
                    mFeatures = newFeatures;
                    mHost.saveFeatures(context,newFeatures,mClientKey);
                } else {
                    result = RefreshResult.SUCCESS_NO_CHANGE;
                    Logger2.info(LOG_TAG, "No change in the LaunchDarkly features");
                }
                mHost.setLastRefreshTime(System.currentTimeMillis());
            }else if(response instanceof ErrorResponse){
                Logger2.error(LOG_TAG, "LaunchDarkly error = "+(ErrorResponse)response);
            }
        } catch(MalformedURLException ex) {
            Logger2.exception(LOG_TAG, "Malformed URL for LaunchDarkly = ", ex);
        } catch(IOException ex) {
            Logger2.exception(LOG_TAG, "IOException sending to LaunchDarkly = ", ex);
        }
        return result;
    }



    /**
     * Builds a new name→entry map for the given features and reuses old entry objects whose names
     * match. It removes each match from oldEntries, so the passed-in map is changed and its
     * leftovers become deletes. Every save and delete goes in one batch. A null feature set
     * returns oldEntries untouched.
     */
    HashMap<String, FeatureEntry> syncFeatureEntries(Context context, FeatureSet features, HashMap<String, FeatureEntry> oldEntries, String clientKey) {
        if (features != null) {
            List<Feature> featureList = features.listFeatures();
            HashMap<String, FeatureEntry> newEntries = new HashMap<String, FeatureEntry>(featureList.size());
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentResolver resolver = context.getContentResolver();
            for (Feature feature : featureList) {
                String key = feature.getName();
                FeatureEntry entry;
                if (oldEntries != null && oldEntries.containsKey(key)) {
                    entry = oldEntries.get(key);
                    Object newValue = feature.getValue();
                    entry.setDefaultFlag(UiFeatureFlagManager.getInstance(context, mFeaturesJson).getFeature(key).isEnabled());
                    // The changed flag only moves when both values are Boolean. Old true and new
                    // false sets it; any new true clears it; old false and new false leave it as
                    // it was. String values never touch it.
                    if(entry.getFeatureValue() instanceof Boolean && newValue instanceof Boolean) {
                       boolean oldValueBoolean = (Boolean)entry.getFeatureValue();
                       boolean newValueBoolean = (Boolean)newValue;
                       // A switch from true to false marks the entry as changed; a true value clears the mark.
                       if(oldValueBoolean && !newValueBoolean) {
                           entry.setChangedFlag(true);
                       } else if(newValueBoolean) {
                           entry.setChangedFlag(false);
                       }
                    }
                    entry.setFeatureValue(newValue);
                } else {
                    entry = new FeatureEntry();
                    entry.setFeatureName(key);
                    entry.setFeatureValue(feature.getValue());
                    entry.setClientKey(clientKey);
                    entry.setDefaultFlag(UiFeatureFlagManager.getInstance(context, mFeaturesJson).getFeature(key).isEnabled());
                    entry.setChangedFlag(false);
                }
                newEntries.put(key, entry);
                if (oldEntries != null) {
                    oldEntries.remove(key);
                }
                // The entry's batchIndex is read after the batch to find its result.
                entry.addSaveOperation(operations, true);
            }
            // Names in the old map with no match in the new set get delete operations, appended
            // after all save operations.
            if (oldEntries != null && oldEntries.size() > 0) {
                for (String key : oldEntries.keySet()) {
                    FeatureEntry oldEntry = oldEntries.get(key);
                    if (oldEntry != null) {
                        operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(FeatureEntry.CONTENT_URI, oldEntry.getRowId())).build());
                    }
                }
            }
            ContentProviderResult[] results = null;
            // A failed batch is swallowed; results stay null and the new entries are returned with
            // their previous row ids.
            try {
                results = resolver.applyBatch("com.pelvaro.receiver.featureflag.FeatureFlagContentProvider", operations);
                if (results != null) {
                    Logger2.debug(LOG_TAG, "New features saved, count : " + results.length);
                }
            } catch(RemoteException | OperationApplicationException ignored) {
            }
            // Reads each row id from the last path segment of its result URI, and skips entries
            // whose batchIndex lies outside the result array.
            if (results != null && newEntries.size() > 0) {
                for (String key : newEntries.keySet()) {
                    FeatureEntry entry = newEntries.get(key);
                    if (results.length > entry.batchIndex && entry.batchIndex >= 0) {
                        ContentProviderResult result = results[entry.batchIndex];
                        Uri uri = result.uri;
                        try {
                            entry.setRowId(Long.valueOf(uri.getLastPathSegment()));
                        } catch(NumberFormatException ex) {
                            Logger2.error(LOG_TAG, "NumberFormatException while converting to long");
                        }
                    }
                }
            }
            return newEntries;
        }
        return oldEntries;
    }

    /**
     * SUCCESS_CHANGE alone triggers listener dispatch; SUCCESS_NO_CHANGE still updates the refresh
     * time, while FAIL does not.
     */
    public enum RefreshResult {
        SUCCESS_NO_CHANGE,
        SUCCESS_CHANGE,
        FAIL
    }

    /**
     * Takes effect on the next fetchFeatures call.
     */
    public void setConnectionFactory(ConnectionFactory fact){
        mConnectionFactory = fact;
    }
}
