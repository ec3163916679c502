/*
 * Implements the MAM client interface for apps that are not under management, so each management
 * operation does nothing, returns null or a fixed value, or reports failure. Operations taking a
 * callback share failWithUnmanaged, which delivers an "Unmanaged app" exception through the
 * callback or, without one, returns it to the caller. Tunnel configuration and dictionary calls
 * are served by single instances created in the constructor, and the feature-flag identity comes
 * from DeviceIdentifier.
 */
package com.pelvaro.sdk.appcore.unmanaged;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifier;
import com.pelvaro.sdk.appcore.implementation.SdkDictionaryImpl;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnmanagedMamClient implements IMamClient {

    private static final Logger LOG = Logger.getLogger("UnmanagedApp");

    private final TunnelConfiguration tunnelConfiguration;

    private final SdkDictionaryImpl dictionaryApi;

    /**
     * Nothing in this class adds entries; getClientProperties returns this same instance on each
     * call.
     */
    private final HashMap<String, String> clientProperties;

    /**
     * Constructor
     * @param appContext
     */
    public UnmanagedMamClient(final Context appContext) {
        // This one instance is shared by getTunnelConfiguration, loadTunnelConfiguration and
        // refreshTunnelConfiguration, so all three return the same object.
        this.tunnelConfiguration = new UnmanagedTunnelConfiguration();
        this.dictionaryApi = new SdkDictionaryImpl();
        this.clientProperties = new HashMap<>();

        // unmanaged apps set their own logging targets
        CoreSdk.getInstance(appContext).loggingSetTargets(3);
    }

    /**
     * With a callback, onFailure runs synchronously on the calling thread and null is returned;
     * without one, the failed result is returned for the caller to inspect. Methods returning void
     * drop that result, so for them a null callback means the failure is not reported anywhere.
     */
    private MamSdkResults failWithUnmanaged(MamSdkCallback callback) {
        final MamSdkResults result = new MamSdkResults();
        result.mamSdkException = new MamSdkException("Unmanaged app");
        if (callback != null) {
            // callback has been specified
            result.mamSdkException = new MamSdkException("Unmanaged app");
            callback.onFailure(result);
            return null;
        }
        return result;
    }

    @Override
    public String authEventFilter(String ticket) {
        // no operation..
        return ticket;
    }

    @Override
    public MamSdkResults authenticateToGateway(Context context, MamSdkCallback callback) {
        LOG.warning("authenticateToGateway");
        // With a null callback the caller receives the failed result directly; otherwise it
        // receives null after onFailure has already run.
        return failWithUnmanaged(callback);
    }

    @Override
    public void enroll(Context context, Handler handler, String username, MamSdkCallback callback) {
        LOG.warning("enroll");
        failWithUnmanaged(callback);
    }

    @Override
    public List<String> getAGFQDNList(Context context) {
        LOG.warning("getAGFQDNList");
        return null;
    }

    @Override
    public Bundle getCert(Context context, boolean waitForDataFetch) {
        LOG.warning("getCert");
        return null;
    }

    @Override
    public Map<String, String> getClientProperties() {
        LOG.warning("getClientProperties");
        return clientProperties;
    }

    @Override
    public MamState.MAMClientType getClientType() {
        LOG.warning("getClientType, return = UNKNOWN");
        return MamState.MAMClientType.UNKNOWN;
    }

    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionaryApi;
    }

    @Override
    public Bundle getFeatureFlagsIdentityBundle(Context context) {
        // The bundle holds the hashed device identifier, computed once and then cached by
        // DeviceIdentifier, plus the current customer id; a null context throws
        // IllegalStateException when no device id has been cached yet.
        return DeviceIdentifier.buildIdentityBundle(context);
    }

    @Override
    public Bundle getTranslatedUrl(Context context, String privateUrl, boolean forceTranslate, boolean UNUSED_checkAuthorized) {
        LOG.warning("getTranslatedUrl");
        return null;
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration(Context context) {
        LOG.warning("getTunnelConfiguration");
        return tunnelConfiguration;
    }

    @Override
    public String getUserName(Context context) {
        LOG.warning("getUserName returning null while unmanmaged!");
        return null;
    }

    @Override
    public boolean isManaging() {
        LOG.warning("isManaging");
        return false;
    }

    @Override
    public TunnelConfiguration loadTunnelConfiguration(Context context) {
        LOG.warning("loadTunnelConfiguration");
        return tunnelConfiguration;
    }

    @Override
    public void login(Context context, Messenger respMsgr) {
        // Does nothing beyond logging; respMsgr never receives a reply message.
        LOG.warning("login");
    }

    @Override
    public void refreshClientProperties(Context context, MamSdkCallback callback) {
        LOG.warning("refreshClientProperties");
        failWithUnmanaged(callback);
    }

    @Override
    public void refreshDeviceState(Context context, MamSdkCallback callback) {
        LOG.warning("refreshDeviceState");
        failWithUnmanaged(callback);
    }

    @Override
    public void refreshPolicies(Context context, MamSdkCallback callback) {
        LOG.warning("refreshPolicies");
        failWithUnmanaged(callback);
    }

    @Override
    public void refreshResources(Context context, MamSdkCallback callback) {
        LOG.warning("refreshResources");
        failWithUnmanaged(callback);
    }

    @Override
    public void refreshSTATicket(Context context, MamSdkCallback callback) {
        LOG.warning("refreshSTATicket");
        failWithUnmanaged(callback);
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        LOG.warning("refreshTunnelConfiguration");
        return tunnelConfiguration;
    }

    @Override
    public Bundle revokeCert(Context context, boolean fromNotification, String password) {
        LOG.warning("revokeCert");
        return null;
    }

    @Override
    public void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration) {
        // The passed configuration is discarded, so later reads still return the instance built in
        // the constructor.
        LOG.warning("saveTunnelConfiguration");
    }

    @Override
    public boolean startSTATicketActivityForResult(Activity activity, int result) {
        // Starts no activity and returns false, matching the "not started" result of the start
        // helpers in MamClientAuthActivity.
        LOG.warning("startSTATicketActivityForResult");
        return false;
    }

    @Override
    public boolean syncState(Context context) {
        LOG.warning("syncState");
        return false;
    }

    @Override
    public void unenroll(Context context, Handler handler, MamSdkCallback callback) {
        LOG.warning("unenroll");
        // As with enroll, the handler is not used and any callback runs inline.
        failWithUnmanaged(callback);
    }
}
