package com.pelvaro.sdk.mamservices.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.MAMServicesImpl;
import com.pelvaro.sdk.mamservices.implementation.services.account.AccountsDocParser;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;

import java.io.InputStream;
import java.net.URL;

import okhttp3.OkHttpClient;

/**
 * This defines the MAM Services API
 */
public interface MAMServices {
  /**
   * State of this device
   */
  public enum DeviceState {
    /**
     * State is undefined/unknown.
     */
    UNKNOWN,

    /**
     * Device state is ok
     */
    OK,

    /**
     * Device is required to be wiped
     */
    WIPE,

    /**
     * Device is required to be locked
     */
    LOCK;

    /**
     * Convert integer to valid value for this type of object.
     *
     * @param intValue integer representation of a device state
     * @return device state
     */
    static public DeviceState fromInt(final int intValue) {
      // Maps an ordinal to a constant: 0 gives UNKNOWN, 1 OK, 2 WIPE and 3 LOCK. Anything outside
      // the range falls back to UNKNOWN, so reordering the constants changes how stored integers
      // are read.
      if (intValue >= 0 && intValue < DeviceState.values().length) {
        return DeviceState.values()[intValue];
      }
      return UNKNOWN;
    }

    /**
     * Convert string to valid value for this type of object.
     *
     * @param stringValue string representation of a device state
     * @return device state
     */
    static public DeviceState fromString(final String stringValue) {
      // The match is exact and case-sensitive, so "ok" gives UNKNOWN; a null argument never
      // matches and also gives UNKNOWN.
      for (DeviceState state : DeviceState.values()) {
        if (state.name().equals(stringValue)) {
          return state;
        }
      }
      return UNKNOWN;
    }
  }

  /**
   * MAM Client name
   */
  public final static String MAM_CLIENT_NAME = "MAMServices";

  /**
   * Return the app state.
   *
   * @return The app state
   */
  public AppState getAppState();

  /**
   * Store the app state.
   *
   * @return True if app state was successfully stored.
   */
  public boolean pushState( Context context );

  /**
   * Read the app state.
   *
   * @return True if no error occurred during state read.
   */
  public boolean syncState( Context context );

  /** The device state */
  public DeviceState getDeviceState();

  /** Wait till all asynchronous tasks complete.
   *
   * @param timeout The time to wait for tasks to complete
   * @return True if all the tasks completed
   */
  public boolean waitForAsyncAvailability(final long timeout);
  /**
   * Enroll the device
   *
   * @param enrollmentUsername
   * @param enrollmentPasscode
   * @param callback
   */
  MAMServicesResponse enroll(final Context context, final String enrollmentUsername, final String enrollmentPasscode, final MAMServicesCallback callback);

  /** Authenticate to the on-premises server.
   * @param userName
   * @param password
   * @return
   */
  public MAMServicesResponse authenticateToOnPremNetscaler(final String userName, final String password, final MAMServicesCallback callback);

  /**
   * Check device state compliance
   *
   * @param accountID Account ID to check for policies
   * @param urlStr URL to query policies from
   * @param authChallenge Authentication challenge base64 encoded
   * @param callback
   */
  public MAMServicesResponse getDeviceCheck(final String accountID, final String urlStr, final String authChallenge, final MAMServicesCallback callback);

  /** Get the accounts document. */
  public MAMServicesResponse getAccountsDoc(final String accountId, final MAMServicesCallback callback);

  /** Get the workspace accounts document.
   */
  public MAMServicesResponse getWorkspaceAccountsDoc(final String accountId, final MAMServicesCallback callback);

  /**
   * Get the discovery document
   *
   * @param badgingServerDomain
   * @return
   */
  public MAMServicesResponse getDiscoveryDoc(String badgingServerDomain, final MAMServicesCallback callback);

  /**
   * Get Endpoints document
   *
   * @param authQueryEndpoint
   * @return
   */
  public MAMServicesResponse getEndpointsDoc(String authQueryEndpoint, final MAMServicesCallback callback);

  /**
   * Get Policies document
   *
   * @param accountID
   * @param urlStr
   * @param authChallenge Authentication challenge base64 encoded
   * @return
   */
  public MAMServicesResponse getPoliciesDoc(final String accountID, final String urlStr, final String authChallenge, final MAMServicesCallback callback);

  /**
   * Unenroll the device.
   * @param appId the application ID
   * @param userName the user name
   * @param callback the callback that will be called on completion of the task
   * @return the MAMServicesResponse object
   */
  public MAMServicesResponse unenroll(final Context context, final String appId, final String userName, final MAMServicesCallback callback);

  /**
   * Returns the enrollment configuration.
   *
   * @return the enrollment configuration
   */
  public EnrollmentConfig getEnrollmentConfig();

  /**
   * Unregister a DeviceID with the server.
   *
   * @param context
   * @param bsUrl
   * @param callback
   * @return
   */
  public MAMServicesResponse unregisterDevice(final String context, final String bsUrl, final MAMServicesCallback callback);

  /**
   * Register a DeviceId with the server.
   *
   * @param context
   * @param bsUrl
   * @param callback
   * @return
   */
  public MAMServicesResponse registerDevice(final String context, final String bsUrl, final MAMServicesCallback callback);

  /**
   * Get STA Ticket doc from the server.
   *
   * @param context
   * @param bsUrl
   * @param sAuthHeaderData
   * @param callback
   * @return the MAMServicesResponse with a STATicketDoc payload
   */
  public MAMServicesResponse getSTATicket(final String context, final String bsUrl, final String sAuthHeaderData, final MAMServicesCallback callback);

  /**
   * Get SharefileToken from the server.
   *
   * @param context
   * @param bsUrl
   * @param callback
   * @return the MAMServicesResponse with a SharefileTokenDoc payload
   */
  public MAMServicesResponse getSharefileToken(final String context, final String bsUrl, final MAMServicesCallback callback);

  /**
   * Get SharefileConnector from the server.
   *
   * @param context
   * @param bsUrl
   * @param sAuthHeaderData
   * @param callback
   * @return the MAMServicesResponse with a SharefileConnectorDoc payload
   */
  public MAMServicesResponse getSharefileConnector(final String context, final String bsUrl, final String sAuthHeaderData, final MAMServicesCallback callback);

  /**
   * Get ServerInfo doc from the server.
   *
   * @param serverFQDN
   * @param callback
   * @return the MAMServicesResponse with a ServerInfoDoc payload
   */
  public MAMServicesResponse getServerInfoDoc(String serverFQDN, final MAMServicesCallback callback);

  /**
   * Get Resources doc from the server.
   *
   * @param serverFQDN
   * @param appId
   * @return the MAMServicesResponse with a ResourcesDoc payload
   */
  public MAMServicesResponse getResourcesDoc(String serverFQDN, String appId, final MAMServicesCallback callback);

  /**
   * Get the last device check time
   *
   * @return
   */
  public long getLastDeviceCheckTime();

  /**
   * Get the UserAgent string.
   *
   * @return
   */
  public String getUserAgent();

  /**
   * Set the UserAgent string.
   *
   * @param userAgent
   */
  public void setUserAgent(String userAgent);

  /**
   * Returns the MAM services OkHttpClient.
   *
   * @return
   */
  public OkHttpClient getOkHttpClient();

  /**
   * Sets the MAM services OkHttpClient.
   *
   * @param okClient
   */
  public void setOkHttpClient(OkHttpClient okClient);

  /**
   * Returns the MAM services NetworkServicesClient
   *
   * @return
   */
  public NetworkServicesClient getNetworkServicesClient();

  /**
   * Sets the MAM services NetworkServicesClient
   *
   * @param client
   */
  public void setNetworkServicesClient(NetworkServicesClient client);

  /**
   * Get the server fully qualified domain name.
   *
   * @return
   */
  public String getServerFQDN();

  /** Returns the endpoint URL to access specified service.
   *
   * @param serviceType
   * @return
   * @throws MAMServicesException
   */
  public URL getServiceEndpointURL(String serviceType) throws MAMServicesException;

  /** Returns the version string for the MAM services SDK.
   *
   * @return
   */
  public static String getVersionInfo() {
    // This text is fixed in the interface and is returned as is, without being read from the
    // build.
    return "Release_21.11.0-1 (release)";
  }

  /** Returns the {@link AccountsDoc} for the given InputStream object.
   * @param inputStream
   * @return an instance of AccountsDoc or null if it could not be parsed.
   */
  public static AccountsDoc getAccountsDoc(final InputStream inputStream) {
    // Any exception thrown while parsing is swallowed, so the caller only sees a null result and
    // no cause.
    AccountsDoc accountsDoc = null;
    try {
      accountsDoc = AccountsDocParser.parse(inputStream);
    } catch (Exception ex) {
    }
    return accountsDoc;
  }

  /** Returns the instance of the MAM services SDK.
   *
   * @param context Context.
   * @param serverFQDN Server Fully Qualified Domain Name.
   * @return MAM Services API defined in the class.
   * @throws MAMServicesException
   */
  public static MAMServices getInstance(Context context, String serverFQDN) throws MAMServicesException {
    // All three static methods delegate to MAMServicesImpl, which holds the single shared
    // instance.
    return MAMServicesImpl.getInstance(context, serverFQDN);
  }

  /** Discards the MAM services instance.
   *
   * @param context
   */
  public static void discardInstance(Context context) {
    MAMServicesImpl.discardInstance(context);
  }

  /** Sets the MAM services instance.
   *
   * @param mamServices
   */
  public static void setInstance (MAMServices mamServices) {
    // Replaces the shared instance, so later getInstance calls can return an implementation
    // supplied from outside.
    MAMServicesImpl.setInstance(mamServices);
  }
}
