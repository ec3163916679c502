/*
 * Declares the operations each management mode supplies: enrollment, gateway sign-on,
 * certificates, STA tickets, policies, client properties, dictionaries and the micro-VPN tunnel
 * configuration. Enroll, unenroll and the refresh methods hand their outcome to a MamSdkCallback.
 * authenticateToGateway takes a callback and also returns its results.
 */
package com.pelvaro.sdk.appcore.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;

import java.util.List;
import java.util.Map;

/**
 * One way the app is managed: a management server, the agent app, Intune, or none.
 */
public interface IMamClient {

    String authEventFilter(String eventId);

    MamSdkResults authenticateToGateway(Context context, MamSdkCallback callback);

    void enroll(Context context, Handler handler, String deviceToken, MamSdkCallback callback);

    List<String> getAGFQDNList(Context context);

    Bundle getCert(Context context, boolean refresh);

    Map<String, String> getClientProperties();

    MamState.MAMClientType getClientType();

    IMdxDictionary getDictionaryAPIs();

    Bundle getFeatureFlagsIdentityBundle(Context context);

    Bundle getTranslatedUrl(Context context, String url, boolean forceTranslate, boolean checkAuthorized);

    /**
     * In the agent-app client, this and loadTunnelConfiguration return the cached configuration
     * and only query the agent when nothing is cached. refreshTunnelConfiguration always queries
     * the agent.
     */
    TunnelConfiguration getTunnelConfiguration(Context context);

    String getUserName(Context context);

    boolean isManaging();

    TunnelConfiguration loadTunnelConfiguration(Context context);

    void login(Context context, Messenger respMsgr);

    void refreshClientProperties(Context context, MamSdkCallback callback);

    void refreshDeviceState(Context context, MamSdkCallback callback);

    void refreshPolicies(Context context, MamSdkCallback callback);

    void refreshResources(Context context, MamSdkCallback callback);

    void refreshSTATicket(Context context, MamSdkCallback callback);

    TunnelConfiguration refreshTunnelConfiguration(Context context);

    Bundle revokeCert(Context context, boolean preserveExisting, String userName);

    void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration);

    boolean startSTATicketActivityForResult(Activity activity, int requestCode);

    boolean syncState(Context context);

    void unenroll(Context context, Handler handler, MamSdkCallback callback);
}
