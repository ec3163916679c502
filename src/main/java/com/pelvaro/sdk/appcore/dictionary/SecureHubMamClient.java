/*
 * Implements the client for an app managed by the agent app. Most reads are delegated to the
 * provider helper that talks to the agent, and the refresh methods report through finish, which
 * turns a failure text into a MamSdkException and then calls onSuccess or onFailure. Enroll and
 * unenroll always fail, because that work belongs to the agent. One shared instance holds the
 * cached tunnel configuration and the client properties gathered from the agent's app info.
 * getTunnelConfiguration fills that cache on first use, refreshTunnelConfiguration replaces it
 * when the app info has both a gateway address and a cookie, and saveTunnelConfiguration also
 * writes it to secure storage.
 */
package com.pelvaro.sdk.appcore.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.mvpn.helper.BundleTunnelConfiguration;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifier;
import com.pelvaro.sdk.appcore.implementation.SdkDictionaryImpl;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client for an app managed by the agent app (Secure Hub): policies, certificates, tickets and
 * the tunnel configuration come from the agent's provider; enrollment is the agent's own.
 */
class SecureHubMamClient implements IMamClient {
    private static final Logger LOG = Logger.getLogger("SecureHubClient");
    /**
     * A process-wide singleton, created lazily by getInstance while holding the class lock.
     */
    private static SecureHubMamClient instance;

    private final SdkDictionaryImpl dictionaryApi = new SdkDictionaryImpl();
    private final HashMap<String, String> clientProperties = new HashMap<>();
    /**
     * Null until it is built from app info or saved. A failed refresh leaves the previous value in
     * place.
     */
    private TunnelConfiguration tunnelConfiguration;

    static synchronized SecureHubMamClient getInstance(Context context) {
        if (instance == null) {
            instance = new SecureHubMamClient();
        }
        return instance;
    }

    /**
     * A non-null failure replaces any exception already in results. Results is updated even when
     * callback is null, so callers that only read the returned results still see the error.
     * onSuccess is chosen only when results ends with no exception.
     */
    private static void finish(MamSdkCallback callback, MamSdkResults results, String failure) {
        if (failure != null) {
            results.mamSdkException = new MamSdkException(failure);
        }
        if (callback == null) {
            return;
        }
        if (results.mamSdkException == null) {
            callback.onSuccess(results);
        } else {
            callback.onFailure(results);
        }
    }

    /**
     * Logs runtime errors from the provider and swallows them, so every caller sees a missing
     * agent and a failed query alike as null.
     */
    private static Bundle appInfo(Context context, boolean refresh) {
        try {
            return SecureHubProvider.getAppInfo(context, refresh, null);
        } catch (RuntimeException e) {
            LOG.error("agent app info failed", e);
            return null;
        }
    }

    @Override
    public String authEventFilter(String eventId) {
        return eventId;
    }

    @Override
    public MamSdkResults authenticateToGateway(Context context, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        // Always asks the agent again instead of using the cache. The cookie is copied only when a
        // configuration came back.
        TunnelConfiguration config = refreshTunnelConfiguration(context);
        if (config != null) {
            results.aaacCookie = config.getCookie();
        }
        finish(callback, results, config == null ? "Agent app gave no gateway session" : null);
        return results;
    }

    @Override
    public void enroll(Context context, Handler handler, String deviceToken, MamSdkCallback callback) {
        finish(callback, new MamSdkResults(), "Enrollment is done in the agent app");
    }

    @Override
    public List<String> getAGFQDNList(Context context) {
        // Never returns null: a missing list from the agent becomes an empty list.
        ArrayList<String> fqdns = SecureHubProvider.getAgFqdns(context);
        return fqdns != null ? fqdns : new ArrayList<>();
    }

    @Override
    public Bundle getCert(Context context, boolean refresh) {
        return SecureHubProvider.getAppCert(context, false);
    }

    @Override
    public Map<String, String> getClientProperties() {
        // Returns the live map itself, so callers see later additions made by
        // refreshClientProperties.
        return clientProperties;
    }

    @Override
    public MamState.MAMClientType getClientType() {
        return MamState.MAMClientType.SECURE_HUB;
    }

    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionaryApi;
    }

    @Override
    public Bundle getFeatureFlagsIdentityBundle(Context context) {
        return DeviceIdentifier.buildIdentityBundle(context);
    }

    @Override
    public Bundle getTranslatedUrl(Context context, String url, boolean forceTranslate, boolean checkAuthorized) {
        return SecureHubProvider.getTranslatedUrl(context, url, forceTranslate, checkAuthorized);
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration(Context context) {
        // Only queries the agent while nothing is cached. A failed query leaves null, so the next
        // call tries again.
        if (tunnelConfiguration == null) {
            tunnelConfiguration = refreshTunnelConfiguration(context);
        }
        return tunnelConfiguration;
    }

    @Override
    public String getUserName(Context context) {
        return SecureHubProvider.getUsername(context);
    }

    @Override
    public boolean isManaging() {
        return true;
    }

    @Override
    public TunnelConfiguration loadTunnelConfiguration(Context context) {
        return getTunnelConfiguration(context);
    }

    @Override
    public void login(Context context, Messenger respMsgr) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that may not be
        // an Activity. The messenger rides along under the "MVPNMessenger" extra.
        Intent intent = new Intent(context, com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity.class)
                .putExtra("MVPNMessenger", respMsgr).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void refreshClientProperties(Context context, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        Bundle info = appInfo(context, false);
        if (info != null) {
            // Only String values are kept, and they are merged into the existing map, so keys the
            // agent stops sending stay in it. For example, {user="a", port=443} adds only user.
            for (String key : info.keySet()) {
                Object value = info.get(key);
                if (value instanceof String) {
                    clientProperties.put(key, (String) value);
                }
            }
            results.properties = clientProperties;
        }
        finish(callback, results, info == null ? "Agent app gave no app info" : null);
    }

    @Override
    public void refreshDeviceState(Context context, MamSdkCallback callback) {
        // Device state is taken only from the agent's enrollment status. Anything other than
        // ENROLLED is reported as a failure.
        boolean enrolled = DeviceInfo.getEnrollmentStatus(context) == DeviceInfo.ENROLLED;
        finish(callback, new MamSdkResults(), enrolled ? null : "Device is not enrolled in the agent app");
    }

    @Override
    public void refreshPolicies(Context context, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        Policies policies = null;
        // Unlike the other callers, this one asks for app info with refresh true. A
        // MamSdkException from parsing is stored in results and finish adds no second message. A
        // null result with no exception is reported as "no policies".
        try {
            policies = SecureHubProvider.parsePolicies(appInfo(context, true));
        } catch (MamSdkException e) {
            results.mamSdkException = e;
        }
        results.policies = policies;
        finish(callback, results, policies == null && results.mamSdkException == null ? "Agent app gave no policies" : null);
    }

    @Override
    public void refreshResources(Context context, MamSdkCallback callback) {
        // Only checks that app info can be obtained. Nothing is copied into results.
        finish(callback, new MamSdkResults(), appInfo(context, false) == null ? "Agent app gave no app info" : null);
    }

    @Override
    public void refreshSTATicket(Context context, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        results.staTicket = SecureHubProvider.getStaTicket(context);
        // An empty ticket counts as a failure.
        finish(callback, results, results.staTicket.isEmpty() ? "Agent app gave no STA ticket" : null);
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        Bundle info = appInfo(context, false);
        // Bundle.getString gives null when a key is absent or does not hold a String. Either case
        // for agAddress or aaacCookie returns null and keeps the cached configuration.
        if (info == null || info.getString("agAddress") == null || info.getString("aaacCookie") == null) {
            return null;
        }
        // The whole app info bundle is passed on, and the new configuration replaces the cache.
        tunnelConfiguration = new BundleTunnelConfiguration(info);
        return tunnelConfiguration;
    }

    @Override
    public Bundle revokeCert(Context context, boolean preserveExisting, String userName) {
        return SecureHubProvider.revokeAgCert(context, preserveExisting, userName);
    }

    @Override
    public void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration) {
        // The cache is set before the write, so the in-memory value changes whatever the storage
        // call returns.
        this.tunnelConfiguration = tunnelConfiguration;
        SecureStorageAPI.getInstance().putJsonObject(context, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, tunnelConfiguration, 0);
    }

    @Override
    public boolean startSTATicketActivityForResult(Activity activity, int requestCode) {
        // requestCode is not passed on. The agent's auth activity gets the "GetSTATicket" extra,
        // and true is returned.
        SecureHubProvider.launchAuthActivity(activity, new Intent().putExtra("GetSTATicket", true));
        return true;
    }

    @Override
    public boolean syncState(Context context) {
        // The same enrollment test as refreshDeviceState, but returned directly with no callback.
        return DeviceInfo.getEnrollmentStatus(context) == DeviceInfo.ENROLLED;
    }

    @Override
    public void unenroll(Context context, Handler handler, MamSdkCallback callback) {
        finish(callback, new MamSdkResults(), "Unenrollment is done in the agent app");
    }
}
