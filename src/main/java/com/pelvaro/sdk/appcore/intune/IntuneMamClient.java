/*
 * Adapts the IMamClient contract to a device managed by Intune. The create path keeps one shared
 * instance, but only when the supplied bridge reports the device as Intune-managed. The user name
 * comes from the bridge's primary user. Tunnel configuration is written to and read from secure
 * storage under one fixed key. Most gateway, certificate and URL operations answer at once with
 * empty values, immediate callbacks, null or thrown exceptions.
 */
package com.pelvaro.sdk.appcore.intune;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifier;
import com.pelvaro.sdk.appcore.implementation.SdkDictionaryImpl;
import com.pelvaro.sdk.appcore.intunemam.IntuneMamSdkImpl;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntuneMamClient implements IMamClient {

  private final SdkDictionaryImpl dictionaryApis;
  /**
   * Shared instance; every call to createWithProvider replaces it, and sets it to null when the
   * device is not Intune-managed.
   */
  private static IntuneMamClient instance = null;
  /**
   * Only createWithProvider assigns this bridge, and getUserName dereferences it.
   */
  private IntuneSdkBridge authProvider;

  private final static Logger LOG = Logger.getLogger("IntuneMamClient");

  private IntuneMamClient() {
    dictionaryApis = new SdkDictionaryImpl();
  }

  /**
   * Lazily builds the shared instance on the first call and returns the same object afterwards; it
   * never assigns authProvider.
   */
  public synchronized static IMamClient getInstance() {
    if (instance == null) {
      instance = new IntuneMamClient();
    }
    return instance;
  }

  public synchronized static IMamClient create(Context context, MamState mamState,
                                               MamSdkArgs args) {
    return IntuneMamClient.createWithProvider(context, mamState, args, new IntuneMamSdkImpl());
  }

  /**
   * Package-level, so a bridge can be passed in directly; create passes a new IntuneMamSdkImpl.
   * Returns null for an unmanaged device.
   */
  static IMamClient createWithProvider(Context context, MamState mamState,
                         MamSdkArgs args, IntuneSdkBridge authProvider) {
    if (authProvider.isManagedByIntune(context)) {
      instance = new IntuneMamClient();
      instance.authProvider = authProvider;
    } else {
      instance = null;
    }
    return instance;
  }

  @Override
  public List<String> getAGFQDNList(Context context) {
    LOG.warning("getAGFQDNList not implemented!");
    return new ArrayList<>();
  }

  @Override
  public String getUserName(Context context) {
    String primaryUser = authProvider.getPrimaryUser();
    if (primaryUser != null) {
      LOG.info("Obtained primary user from Intune SDK = " + primaryUser);
      int i = primaryUser.indexOf('@');
      if (i != -1)
        return primaryUser.substring(0, i);
    }
    return "";
  }

  @Override
  public void login(Context context, Messenger messenger) throws MamSdkException {
    // Intentionally do nothing here!
  }

  @Override
  public void refreshDeviceState(Context context, MamSdkCallback mamSdkCallback) {
    MamSdkResults mamSdkResults = new MamSdkResults();
    // Failure is reported synchronously through the callback, so a null callback throws here.
    mamSdkResults.mamSdkException = new MamSdkException("getDeviceCheck not implemented");
    mamSdkCallback.onFailure(mamSdkResults);
  }

  @Override
  public Bundle getTranslatedUrl(Context context, String url, boolean isAGURL, boolean revertOriginalUrls) {
    LOG.warning("getTranslatedUrl not implemented!");
    return new Bundle();
  }

  @Override
  public MamSdkResults authenticateToGateway(Context context, MamSdkCallback mamSdkCallback) {

    /* not implemented */
    MamSdkResults mamSdkResults = new MamSdkResults();
    mamSdkResults.mamSdkException = new MamSdkException("authenticateToGateway: Not implemented!",
        new Throwable());

    // With a callback, the failure goes to the callback and null is returned; without one, the
    // results carrying the exception are returned to the caller.
    if(mamSdkCallback != null) {
      mamSdkCallback.onFailure(mamSdkResults);
      mamSdkResults = null;
    }

    return mamSdkResults;

  }

  @Override
  public void refreshSTATicket(Context context, MamSdkCallback mamSdkCallback) {

    MamSdkResults mamSdkResults = new MamSdkResults();
    mamSdkResults.mamSdkException = new MamSdkException("getSTATicket not implemented");
    mamSdkCallback.onFailure(mamSdkResults);
  }

  @Override
  public void refreshPolicies(Context context, MamSdkCallback callback) {
    // Success is delivered synchronously with empty results, before this method returns.
    callback.onSuccess(new MamSdkResults());
  }

  @Override
  public void refreshClientProperties(Context applicationContext, MamSdkCallback callback) {
    callback.onSuccess(new MamSdkResults());
  }

  @Override
  public Bundle getFeatureFlagsIdentityBundle(Context context) {
    // Identity bundle construction is delegated entirely to DeviceIdentifier.
    return DeviceIdentifier.buildIdentityBundle(context);
  }

  @Override
  public String authEventFilter(String event) {
    // Events pass through unchanged.
    return event;
  }

  @Override
  public void enroll(Context appContext, Handler handler, String siteURL, MamSdkCallback
    callback) {

    // Throws synchronously, so the callback is never invoked.
    throw new MamSdkException("MAM Enrollment not supported, must enroll through Intune?");
  }

  @Override
  public void unenroll(Context appContext, Handler handler, MamSdkCallback callback) {

    throw new MamSdkException("MAM Unenrollment not supported, must unenroll through Intune?");
  }

  @Override
  public IMdxDictionary getDictionaryAPIs() {
    // The same dictionary object, built in the constructor, is returned for the life of the
    // instance.
    return dictionaryApis;
  }

  @Override
  public void refreshResources(Context context, MamSdkCallback mamSdkCallback) throws
    MamSdkException {

    mamSdkCallback.onSuccess(new MamSdkResults());
  }

  @Override
  public boolean syncState(Context context) {
    return false;
  }

  @Override
  public boolean startSTATicketActivityForResult(Activity activity, int requestCode) {
    return false;
  }

  @Override
  public Map<String, String> getClientProperties() {
    return new HashMap<>();
  }

  @Override
  public boolean isManaging() {
    // Always reports true.
    return true;
  }

  @Override
  public MamState.MAMClientType getClientType() {
    return MamState.MAMClientType.INTUNE;
  }

  @Override
  public TunnelConfiguration getTunnelConfiguration(Context context) throws
    MamSdkException {
    return null;
  }

  @Override
  public TunnelConfiguration loadTunnelConfiguration(Context context) {
    LOG.enter("loadTunnelConfiguration");
    // Reads back what saveTunnelConfiguration stores under the same key, rebuilding the object
    // through IntuneTunnelConfiguration.jsonCreator; the trailing 0 matches the value passed when
    // saving.
    return SecureStorageAPI.getInstance().getJsonObject(context,
        IntuneTunnelConfiguration.jsonCreator,
        TunnelConfiguration.KEY_TUNNEL_CONFIGURATION,
            0);
  }

  @Override
  public Bundle getCert(Context applicationContext, boolean canShowUI) {
    LOG.warning("getCert not implemented!");
    return new Bundle();
  }

  @Override
  public Bundle revokeCert(Context applicationContext, boolean canShowUI, String sts) {
    LOG.warning("revokeCert not implemented!");
    return new Bundle();
  }

  @Override
  public TunnelConfiguration refreshTunnelConfiguration(Context context) throws
      MamSdkException {
    return null;
  }

  @Override
  public void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration) {
    LOG.enter("saveTunnelConfiguration");
    // Writes under the key that loadTunnelConfiguration reads, so a later load returns this
    // configuration.
    SecureStorageAPI.getInstance().putJsonObject(context, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION,
        tunnelConfiguration,
        0);
  }
}
