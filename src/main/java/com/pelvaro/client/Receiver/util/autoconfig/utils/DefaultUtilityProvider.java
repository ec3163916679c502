/*
 * Fetches auto-configuration documents over HTTPS and keeps the local scheduling and preference
 * metadata that decide when and how they apply. The two fetch methods build a URI from a fixed
 * scheme and path plus an authority taken from the autoconfig.host system property or AUTHORITY.
 * They hand it, with a deserializer, to a lazily created NetworkProvider, and unwrap the Success
 * or Failure result into an Optional. Deserialization runs Gson, with a custom Setting adapter,
 * and then the entity's postProcess, which receives this provider and its logger. The scheduling,
 * metadata and registry methods each open their own AutoConfigDbHelper and close it before
 * returning.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import androidx.preference.PreferenceManager;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationWorker;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.NetworkProvider;
import com.pelvaro.client.Receiver.util.autoconfig.PostProcessable;
import com.pelvaro.client.Receiver.util.autoconfig.external.LogcatLogger;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.model.Registry;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Setting;
import com.pelvaro.client.Receiver.util.autoconfig.payload.SettingDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kotlin.jvm.functions.Function1;

import app.featureflag.FeatureFlags;

public class DefaultUtilityProvider implements UtilityProvider
{
    private static final String AUTHORITY_DEBUG = "config-staging.example";
    private static final String AUTHORITY_RELEASE = "config.example";

    /**
     * Every request URI is built against this authority; the staging value is declared but unused.
     * A run on this machine names its own (host[:port]) in the system property autoconfig.host.
     */
    private static final String AUTHORITY = AUTHORITY_RELEASE;
    private static final String HTTP_SCHEME = "https";
    private static final String CONFIGURATION_PATH = "/ads/root/domain";
    private static final String RECORDS_PATH = "/ads/root/url";
    private static final String TAG = "UtilityProvider";
    /**
     * Re-used path element components
     */
    private static final String APPLICATION_SEGMENT = "product";
    private static final String APPLICATION_VALUE = "workspace";
    private static final String PLATFORM_SEGMENT = "os";
    private static final String PLATFORM_VALUE = "android";
    private static final String CHANNEL_SEGMENT = "channel";
    private static final int    SSL_PORT = 443;

    /**
     * Parses a response body as a Configuration and runs its postProcess; yields null when Gson
     * reports a syntax or IO error or produces no object.
     */
    private final Function1<InputStream, Configuration>
            configDeserializer = in -> deserializeEntity(in, Configuration.class);

    private final Function1<InputStream, ConfigurationRecord>
            recordDeserializer = in -> deserializeEntity(in, ConfigurationRecord.class);

    private final UriProcessor uriProcessor;
    private final Logger logger;
    private final Gson gson;
    private final Supplier<NetworkProvider> networkProviderSupplier;
    /**
     * Stays null until getNetworkProvider first runs, then is reused for every request from this
     * instance.
     */
    private NetworkProvider networkProvider;

    public DefaultUtilityProvider(Supplier<NetworkProvider> networkProviderSupplier,
                                  UriProcessor uriProcessor)
    {
        this.networkProviderSupplier = networkProviderSupplier;
        this.uriProcessor = uriProcessor;
        this.logger = new LogcatLogger();
        // Registering SettingDeserializer means every Setting nested in a fetched payload is built
        // by that adapter rather than by reflection.
        this.gson = new GsonBuilder()
                .registerTypeAdapter(Setting.class, new SettingDeserializer())
                .create();
    }

    @Override
    public String b64encode(String s)
    {
        // Uses the platform default charset; URL_SAFE swaps + and / for - and _, and NO_WRAP drops
        // line breaks, so the output fits in one path segment, e.g. "a" gives "YQ==" with padding
        // kept.
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Override
    public CanSchedule canSchedulePeriodicConfig(Context context, String userInput)
    {
        // The helper is closed on every return path, including the early already-scheduled one.
        try(AutoConfigDbHelper dbHelper = new AutoConfigDbHelper(context))
        {
            Registry registry = Registry.load(dbHelper);
            // An existing schedule wins before any input is examined.
            if(registry.isScheduled())
            {
                logger.i(TAG,  "canSchedulePeriodicConfig: Already scheduled!");
                return CanSchedule.alreadyScheduled();
            }

            return canScheduleWithUserInput(registry.getInput(),
                                            registry.getConfigStoreUrl(), userInput);
        }
    }

    /**
     *
     * @param registryInput The value as parsed from QR code scan
     * @param cemServerUrl The stored configuration store URL
     * @param requestInput The data used to make the request - may have been edited by the user
     *
     */
    private CanSchedule canScheduleWithUserInput(String registryInput,
                                                 String cemServerUrl,
                                                 String requestInput)
    {
        String referenceToUse = cemServerUrl;
        // With the flag on and an empty or null request input, the stored URL is compared with
        // itself, so any stored URL with a host passes; otherwise the possibly edited request
        // input must share that host.
        if(FeatureFlags.getInstance().isEnabled(R.string.rfandroid_7770_sf_to_ws_migration)
            && ((requestInput == null) || requestInput.isEmpty()) ) {
            referenceToUse = cemServerUrl;
        } else {
            referenceToUse = requestInput;
        }

        if(haveMatchingValidHosts(referenceToUse, cemServerUrl))
        {
            // The value handed to the schedule is the scanned input when it is an email address,
            // otherwise the stored configuration store URL.
            return (isEmail(registryInput) ?
                    CanSchedule.yes(registryInput) :
                    CanSchedule.yes(cemServerUrl));
        }
        else {
            return CanSchedule.sorryCantSchedule("No valid config Url was found.");
        }
    }

    @Override
    public void cancelPeriodicConfiguration()
    {
        ConfigurationWorker.cancelPeriodicConfiguration();
    }

    private <T extends PostProcessable<T>> T deserializeEntity(InputStream in, Class<T> clazz)
    {
        try
        {
            // The reader wraps the caller's stream with the default charset and is not closed
            // here, so the stream remains the caller's to close.
            T entity = (gson.fromJson(new InputStreamReader(in), clazz));

            // The object returned by postProcess, not the raw Gson result, is what callers
            // receive.
            return ((entity != null) ? entity.postProcess(this, logger) : null);
        }
        catch(JsonSyntaxException | JsonIOException e)
        {
            loge("deserializeEntity: De-serialization failure:", e);
            return null;
        }
    }

    @Override
    public Optional<Configuration> fetchConfiguration(String user)
    {
        Uri uri = new Uri.Builder()
                .scheme(HTTP_SCHEME)
                .encodedAuthority(System.getProperty("autoconfig.host", AUTHORITY))
                .path(CONFIGURATION_PATH)
                .appendEncodedPath(user)
                .build();

        URL url;
        try
        {
            // Converting to java.net.URL can still fail, for example on a malformed
            // autoconfig.host value, in which case nothing is fetched.
            url = new URL(uri.toString());
        }
        catch(MalformedURLException e)
        {
            logger.w(TAG, "fetchConfiguration: Malformed URL!");
            return Optional.empty();
        }

        Result<Configuration> result = getNetworkProvider()
                .httpGet(url, configDeserializer);

        if(result.isSuccess())
        {
            // The casts rely on isSuccess being true exactly for Success instances and false for
            // Failure instances.
            Success<Configuration> success = (Success<Configuration>) result;
            return Optional.of(success.getData());
        }
        else
        {
            Failure<Configuration> failure = (Failure<Configuration>) result;
            loge(failure.getException().getLocalizedMessage(), failure.getException());
        }

        return Optional.empty();
    }

    @Override
    public Optional<ConfigurationRecord> fetchConfigurationRecord(String user) {
        // The stored channel falls back to the resource default, and both values are passed on so
        // the record fetch can tell whether a non-default channel was chosen.
        String defGacsChannel = CitrixApplication.getApplication().getString(R.string.channeldefault);
        String channelName = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getApplication()).getString("gacsChannelKey",defGacsChannel);
        return fetchConfigurationRecordWithPref(user,channelName,defGacsChannel);
    }

    public Optional<ConfigurationRecord> fetchConfigurationRecordWithPref(String user,
                                                                          String channel,
                                                                          String defaultChannel) {
        // The user value is reduced to a path postfix by the UriProcessor, given the HTTPS scheme,
        // port 443 and this class's Base64 encoder.
        String postfix = uriProcessor.process(user, UriProcessor.HTTPS, SSL_PORT, this::b64encode);

        // Case-insensitive, so "Beta" against a default of "beta" counts as no channel provided.
        boolean channelProvided = !channel.equalsIgnoreCase(defaultChannel);

        // Produces /ads/root/url/<postfix>/product/workspace/os/android before any channel
        // segments.
        Uri.Builder builder = new Uri.Builder()
                .scheme(HTTP_SCHEME)
                .encodedAuthority(System.getProperty("autoconfig.host", AUTHORITY))
                .path(RECORDS_PATH)
                .appendEncodedPath(postfix)
                .appendEncodedPath(APPLICATION_SEGMENT)
                .appendEncodedPath(APPLICATION_VALUE)
                .appendEncodedPath(PLATFORM_SEGMENT)
                .appendEncodedPath(PLATFORM_VALUE);

        if (channelProvided) {
            // appendPath percent-encodes the channel name, so "my channel" becomes my%20channel.
            builder.appendPath(CHANNEL_SEGMENT).appendPath(channel);
        }
        Uri uri = builder.build();

        String uriStr = uri.toString();
        logger.d(TAG, "fetchConfigurationRecord: URI: " + uriStr);
        // The info line shows only the second half of the URI; for a 60-character URI it prints
        // characters 30 onwards after "****", while the debug line shows the whole URI.
        logger.i(TAG, "fetchConfigurationRecord: URI: ****" + uriStr.substring(uriStr.length()/2));

        URL url;
        try
        {
            url = new URL(uri.toString());
        }
        catch(MalformedURLException e)
        {
            logger.w(TAG, "fetchConfigurationRecord: Malformed URL!");
            return Optional.empty();
        }

        Result<ConfigurationRecord> result = getNetworkProvider()
                .httpGet(url, recordDeserializer);

        if(result.isSuccess())
        {
            Success<ConfigurationRecord> success = (Success<ConfigurationRecord>) result;
            // A response naming a channel is accepted only if that name equals the requested one
            // ignoring case; a response with no channel is accepted only when the default channel
            // was requested, so asking for "beta" and getting no channel returns empty.
            if (success.getData().settingChannel != null) {
                String channelInResponse = success.getData().settingChannel.name;
                logger.i(TAG, "Channel Name received in response " + channelInResponse);
                if(channelInResponse != null && channelInResponse.equalsIgnoreCase(channel)) {
                    return Optional.of(success.getData());
                }
            } else if (!channelProvided){
                return Optional.of(success.getData());
            }
            logger.i(TAG, "Channel Name did not match in response");
            return Optional.empty();
        }
        else
        {
            Failure<ConfigurationRecord> failure = (Failure<ConfigurationRecord>) result;
            loge("fetchConfigurationRecord:" + failure.getException().getLocalizedMessage(),
                    failure.getException());
        }

        return Optional.empty();
    }

    /**
     * Calls the supplier on first use and caches the result; if the supplier returns null, the
     * next call asks it again.
     */
    private NetworkProvider getNetworkProvider()
    {
        if(networkProvider == null)
        {
            networkProvider = networkProviderSupplier.get();
        }

        return networkProvider;
    }

    @Override
    public Set<String> getNonOverridableSettingKeys(Context context)
    {
        try(AutoConfigDbHelper dbHelper = new AutoConfigDbHelper(context))
        {
            // Collects the names of all stored metadata rows whose isUserOverride is false; the
            // set collapses duplicate names.
            return PreferenceMetaData.findAll(dbHelper)
                   .stream()
                   .filter(p -> !p.isUserOverride())
                   .map(PreferenceMetaData::getName)
                   .collect(Collectors.toSet());
        }
    }

    private boolean haveMatchingValidHosts(String a, String b)
    {
        if(TextUtils.isEmpty(a) || TextUtils.isEmpty(b))
        {
            return false;
        }

        Uri uri1 = Uri.parse(a);
        Uri uri2 = Uri.parse(b);
        String host1 = uri1.getHost();
        String host2 = uri2.getHost();

        return (host1 != null && host2 != null && TextUtils.equals(host1, host2));
    }

    @Override
    public boolean isDomainName(String input)
    {
        // Accepts either a bare domain name or a full web URL; null is rejected before either
        // pattern runs.
        return ((input != null) && (Patterns.DOMAIN_NAME.matcher(input).matches() ||
                    Patterns.WEB_URL.matcher(input).matches()));
    }

    @Override
    public boolean isEmail(String input)
    {
        // Null is rejected rather than passed to the matcher.
        return ((input != null) && Patterns.EMAIL_ADDRESS.matcher(input).matches());
    }

    @Override
    public boolean markAsModified(Context context, String name)
    {
        try(AutoConfigDbHelper dbHelper = new AutoConfigDbHelper(context))
        {
            // Returns true only when a row with this name exists and has been saved as modified;
            // an unknown name logs a warning and yields false.
            PreferenceMetaData md = PreferenceMetaData.findByName(dbHelper, name);
            if(md != null)
            {
                md.setModified();
                md.save(dbHelper);
                return true;
            }
            else
            {
                logger.w(TAG, "markPreferenceAsModified: Not found.");
            }
        }

        return false;
    }

    /**
     * Writes only the message at error level; the exception argument is not passed to the logger.
     */
    private void loge(String msg, Exception e)
    {
        logger.e(TAG, msg);
    }

    @Override
    public List<ConfigurationUrl> parseInputForConfigurationReference(String input)
    {
        /* The user input is assumed to be a whole domain name. */
        if(isDomainName(input))
        {
            // The raw input is stored unchanged as the URL; non-matching input gives an empty list
            // rather than null.
            ConfigurationUrl ref = new ConfigurationUrl();
            ref.setUrl(input);
            return Collections.singletonList(ref);
        }
        else
        {
            logger.w(TAG, "parseInputForConfigurationReference: User input not a url!");
            return Collections.emptyList();
        }
    }

    @Override
    public void schedulePeriodicConfiguration(String user)
    {
        // Delegates entirely to ConfigurationWorker, which owns the actual periodic job.
        ConfigurationWorker.schedulePeriodicConfiguration(user);
    }

    @Override
    public void updatePeriodicConfigScheduleStatus(Context context, boolean enable)
    {
        try(AutoConfigDbHelper dbHelper = new AutoConfigDbHelper(context))
        {
            // The timestamp is set to the current wall-clock time whether scheduling is being
            // enabled or disabled.
            Registry reg = Registry.load(dbHelper);
            reg.setScheduled(enable);
            reg.setScheduledTimestamp(System.currentTimeMillis());
            reg.save(dbHelper);
        }
    }
}
