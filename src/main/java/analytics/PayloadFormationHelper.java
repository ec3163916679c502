/*
 * Builds JSON analytics event payloads and uploads stored events from a content provider table to
 * an event hub. flushStoredEvents reads each stored row into the shared fields eventType,
 * timeStamp, pendingPayload and storeId, then calls uploadStoredEvent. uploadStoredEvent checks
 * the timestamp's age, builds the final payload, uploads it, and then deletes the row or rewrites
 * its Payload column. buildEventPayload wraps a raw pending payload with top-level fields from
 * buildFullPayload, device fields from createCommonHeaders and session data. The public build
 * methods produce the raw per-event payload strings.
 */
package analytics;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.SecurePrefs;
import com.pelvaro.common.uihdx.constants.Constants;
import com.pelvaro.common.uihdx.constants.Constants.CasEvents;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadFormationHelper {

  private static final String TAG = "PayloadFormationHelper";
  /**
   * Default for locateIpUrl, which buildFullPayload passes to the public IP lookup.
   */
  private static final String LOCATE_IP_URL = "https://ipservice.example/api/locateip";
  /**
   * Content URI of the stored event table. It is queried for all rows, and rows are updated or
   * deleted by their TimeStamp column.
   */
  private static Uri payloadUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");
  /**
   * Set through setStore and never reset per row. Its title is the preference key in
   * getUserSamAccountName, and it is handed to each EventHubUploader.
   */
  Store store;
  String locateIpUrl = LOCATE_IP_URL;

  /**
   * Raw JSON text from the Payload column of the row being flushed. buildEventPayload parses it,
   * and deleteStoredEvent clears it.
   */
  private String pendingPayload;
  /**
   * These hold the current row's columns, written by flushStoredEvents before each
   * uploadStoredEvent call. eventType becomes the top-level "type" and drives isSessionEvent.
   * timeStamp is the age check, the row key, "st" and the session "time". storeId selects the
   * store token and the ICA SRID mode.
   */
  String eventType;
  String timeStamp;
  String storeId;

  /**
   * Copies every key of second into first and returns first itself, so the caller's object is
   * changed. On a shared key the value from second wins: first {"a":1,"b":2} merged with {"b":3}
   * gives {"a":1,"b":3}. Any exception, such as a null second, is logged and yields null.
   */
  static private JSONObject mergeJsonObjects(JSONObject first, JSONObject second) {
    try {
      Iterator validKeys = second.keys();
      while (validKeys.hasNext()) {
        String key = validKeys.next().toString();
        first.put(key, second.get(key));
      }
      return first;
    } catch (Exception ex) {
      AppLog.error(TAG, "Exception in mergeJSONObjects : " + ex.toString());
      return null;
    }
  }

  /**
   * Private, so InstanceHolder is the only creator.
   */
  private PayloadFormationHelper() {
  }

  /**
   * Returns the single instance. It is built when InstanceHolder is first initialized, which
   * happens once under JVM class initialization rules.
   */
  public static PayloadFormationHelper getInstance() {
    return PayloadFormationHelper.InstanceHolder.instance;
  }

  /**
   * Only ACCOUNTS_LOGON builds content. Any other type is logged and returns "{}", because
   * specificPayload keeps its empty initial object. null comes back only when
   * createAccountLogonPayload returns null.
   */
  @Nullable
  public String getEventPayload(@NonNull CasEvents eventType) {
    JSONObject specificPayload;
    specificPayload = new JSONObject();

    switch (eventType) {
      case ACCOUNTS_LOGON:
        specificPayload = createAccountLogonPayload();
        break;
      default:
        AppLog.error(TAG, "Unknown eventType");
    }
    return specificPayload != null ? specificPayload.toString() : null;
  }

  /**
   * Only an empty String or a JSONObject with no keys counts as empty. null and every other type
   * count as non-empty, so callers that then put a null value rely on JSONObject.put(key, null)
   * leaving the key out.
   */
  private boolean isEmptyValue(Object value) {
    if (value instanceof String && ((String) value).isEmpty()) return true;
    else if (value instanceof JSONObject && ((JSONObject) value).length() == 0) return true;
    else return false;
  }

  /**
   * Produces {"name","bias","dst"}, where bias is the minutes to add to local time to reach UTC,
   * including any daylight shift now in force. Raw offset +5:30 with no DST gives
   * -(19800000/60000) = -330 and "no". Raw offset -5:00 with one hour of DST gives 300 - 60 = 240
   * and "yes". Returns null on any exception.
   */
  private JSONObject getDeviceTimeZone() {
    try {
      JSONObject timeZone = new JSONObject();
      timeZone.put("name", TimeZone.getDefault().getDisplayName());
      Calendar cal = Calendar.getInstance(Locale.ENGLISH);
      int offsetInMillis = cal.get(Calendar.ZONE_OFFSET);
      int minutes = -(offsetInMillis / (60 * 1000));
      // DST_OFFSET is the shift in force at the current moment, so one zone reports different bias
      // and dst values across the year.
      int dstSaving = cal.get(Calendar.DST_OFFSET);
      if (dstSaving > 0) {
        minutes = minutes - (dstSaving / (60 * 1000));
      }
      timeZone.put("bias", minutes);
      timeZone.put("dst", dstSaving > 0 ? "yes" : "no");
      return timeZone;
    } catch (Exception ex) {
      AppLog.error(TAG, "Exception in getDeviceTimeZone: " + ex.toString());
      return null;
    }
  }

  /**
   * Avoids repeating the maker: manufacturer "Acme" with model "ACME X1" returns "ACME X1", since
   * the prefix test ignores case. With model "X1" it returns "Acme X1".
   */
  String getDeviceModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.toUpperCase().startsWith(manufacturer.toUpperCase())) {
      return model;
    } else {
      return manufacturer + " " + model;
    }
  }

  /**
   * All three checks always run, so each result is logged. The device counts as rooted when any
   * one of them reports true.
   */
  private static boolean isDeviceRooted(Context context) {
    boolean isRooted = false;
    boolean isBadBuild = hasBadBuildTag();
    boolean found_rootapp = hasRootApps(context);
    boolean found_su_binary = hasSuInPath();

    if (isBadBuild) {
      AppLog.warn(TAG, "BuildTag Test advisory ----- > is probably rooted");
      isRooted = true;
    } else
       AppLog.info(TAG, "BuildTag Test ----- > is NOT rooted");

    if (found_rootapp) {
      AppLog.warn(TAG, "SuperUser APKs Test advisory ---- > is probably rooted");
      isRooted = true;
    } else
      AppLog.info(TAG, "SuperUser APKs Test ---- > is NOT rooted");

    if (found_su_binary) {
      AppLog.warn(TAG, "su In Path Test --- > is rooted");
      isRooted = true;
    } else
      AppLog.info(TAG, "su In Path Test --- > is NOT rooted");

    return isRooted;
  }

  /**
   * True only when the build tags contain "test-keys". null tags count as not rooted.
   */
  private static boolean hasBadBuildTag() {
    String tags = Build.TAGS;
    return (tags != null && tags.contains("test-keys"));
  }

  /**
   * For each PATH directory, checks whether "su" and "mu" are executable there. PATH
   * "/sbin:/system/bin" checks four files. The loop never stops early, so every hit is logged. A
   * missing environment map or PATH gives false.
   */
  static private boolean hasSuInPath() {
    boolean found_su_binary = false;
    Map<String, String> envMap = System.getenv();
    if (null != envMap) {
      String PATH = envMap.get("PATH");
      if (null != PATH) {
        String[] pathEntries = PATH.split(":");
        for (String pathElement : pathEntries) {
          String suPath = pathElement + "/su";
          File su = new File(suPath);

          String muPath = pathElement + "/mu";
          File mu = new File(muPath);
          if (su.canExecute()) {
            AppLog.warn(TAG, "Root detection - Found executable SU in path: " + suPath);
            found_su_binary = true;
          }
          if (mu.canExecute()) {
            AppLog.warn(TAG, "Root Detection - Found executable MU in path: " + muPath);
            found_su_binary = true;
          }
        }
      }
    }
    return found_su_binary;
  }

  /**
   * Checks a fixed system APK path first, then scans installed apps and returns true on the first
   * match. The pattern must match the whole package name: one or more word or dot characters
   * followed by one of the listed endings. "com.example.busybox" matches, and so does any name
   * ending in "su".
   */
  private static boolean hasRootApps(Context context) {
    File f = new File("/system/app/Superuser.apk");
    if (f.exists()) {
      return true;
    } else {
      final PackageManager packageManager = context.getPackageManager();
      String regex = "[\\w\\.]+(unrooting4nakyup|hidemyroot|superuser|su|supersu|otarootkeeper|rommanger|busybox)$";
      Pattern pRootApp = Pattern.compile(regex);
      // get a list of installed apps.
      List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

      // Packages flagged as system or updated-system are skipped, so preinstalled apps never
      // match.
      for (ApplicationInfo packageInfo : packages) {
        if ((packageInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP |
            ApplicationInfo.FLAG_SYSTEM)) == 0) {
          String packageName = packageInfo.packageName;
          Matcher m = pRootApp.matcher(packageName);
          if (m.matches()) {
            AppLog.warn(TAG, "Found an APK requiring rooted device: " + packageName);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns {"location": {...}} when a fix was found. An empty location object gives "{}", or null
   * when BoolDefaults.FALSE_FLAG is set. A null from getLocation is non-empty to isEmptyValue, so
   * the put receives null and the key is left out.
   */
  private JSONObject createAccountLogonPayload() {
    JSONObject specificPayload;
    JSONObject location = getLocation();
    specificPayload = new JSONObject();
    try {
      if (!isEmptyValue(location)) {
        specificPayload.put("location", location);
      } else if (BoolDefaults.FALSE_FLAG) {
        return null;
      }
    } catch (Exception ex) {
      AppLog.error(TAG, "Unable to get event specific payload info for Acount.Logon event type : " + ex.toString());
      return null;
    }
    return specificPayload;
  }

  /**
   * Reads only the last known fix from the network provider and makes no new request. With no fix
   * it returns an empty object. A geocoder failure drops only "estimated" and keeps the
   * coordinates. A SecurityException, such as a missing permission, or any other failure returns
   * null.
   */
  private JSONObject getLocation() {
    JSONObject loc = new JSONObject();
    LocationManager locationManager;
    try {
      locationManager = (LocationManager) CitrixApplication.getApplication().getContext().getSystemService(Context.LOCATION_SERVICE);
      Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      if (location != null) {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        loc.put("latitude", latitude);
        loc.put("longitude", longitude);

        try {
          Geocoder geocoder = new Geocoder(CitrixApplication.getApplication().getContext(), Locale.getDefault());
          // Requests at most one address; its first address line becomes "estimated".
          List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
          if (addresses.size() != 0) {
            loc.put("estimated", addresses.get(0).getAddressLine(0));
          }
        } catch (Exception ex) {
          AppLog.error(TAG, "Exception in - getLocation - onLocationChanged : " + ex.toString());
        }
      }
    } catch (SecurityException ex) {
      AppLog.error(TAG, "Unable to get location info : " + ex.toString());
      return null;
    } catch (JSONException ex) {
      AppLog.error(TAG, "Unable to get location info : " + ex.toString());
      return null;
    } catch (Exception ex) {
      AppLog.error(TAG, "Unable to get location info : " + ex.toString());
      return null;
    }
    return loc;
  }

  /**
   * Deletes every row whose TimeStamp equals the argument, so rows sharing a timestamp go
   * together. eventType, timeStamp and pendingPayload are cleared even when nothing was deleted,
   * but storeId is kept. A resolver exception skips the clearing.
   */
  public void deleteStoredEvent(@NonNull Context context, @NonNull String timeStamp) {
    String selection = "TimeStamp = ?";
    String[] selectionArgs = {timeStamp};
    int countDeleted;
    try {
      countDeleted = context.getContentResolver().delete(payloadUri, selection, selectionArgs);
      if (countDeleted > 0)
        AppLog.info(TAG, "Deletion status : " + "Success");
      else
        AppLog.info(TAG, "Deletion status : " + "Fail");

      // clear the stored event information
      this.eventType = null;
      this.timeStamp = null;
      this.pendingPayload = null;
    } catch (Exception ex) {
      AppLog.error(TAG, ex.toString());
    }
  }

  /**
   * Accepts a timestamp within five days either side of now: 1000*60*60*24*5 = 432,000,000 ms.
   * Both strings use the same pattern with a literal 'Z', so both are read in the default time
   * zone. Two days old returns true; six days old returns false. null, unparsable text or any
   * exception returns false.
   */
  public boolean isValidTimeStamp(String timeStamp) {
    if (timeStamp != null) {
      try {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date currentTime = formatter.parse(timeStamp);
        Date now = formatter.parse(AndroidUtil.getCurrentTimestamp());
        long timeAfter = Math.abs(currentTime.getTime() - now.getTime());
        if (timeAfter < ((1000L * 60 * 60 * 24) * 5))
          return true;
        else
          return false;
      } catch (Exception ex) {
        AppLog.error(TAG, "Exception in isValidTimeStamp method : " + ex.toString());
      }
    }
    return false;
  }

  /**
   * An empty category returns null. A null category is non-empty to isEmptyValue, and putting null
   * leaves the key out, so the result is "{}".
   */
  public String buildEnrolmentPayload(String category) {
    JSONObject specificPayload;
    specificPayload = new JSONObject();
    try {
      if (!isEmptyValue(category))
        specificPayload.put("category", category);
      else
        return null;
    } catch (Exception ex) {
      AppLog.error(TAG, "Unable to get event specific payload info for Device.Enrolment event type: " + ex.toString());
    }
    return specificPayload.toString();
  }

  /**
   * Fixed component and sessionLaunch values plus fields read from icaDownloadInfo. On a
   * JSONException it logs and returns whatever keys were already put.
   */
  public String buildIcaDownloadPayload(IcaDownloadInfo icaDownloadInfo) {
    JSONObject specificPayload;
    specificPayload = new JSONObject();
    try {
      specificPayload.put("transactionId", icaDownloadInfo.getTransactionId());
      specificPayload.put("component", "CWA_Native");
      specificPayload.put("sessionLaunch", "yes");
      specificPayload.put("message", icaDownloadInfo.getLaunchResultInfo().getMessage());
      specificPayload.put("code", icaDownloadInfo.getLaunchResultInfo().getCode());
      specificPayload.put("type", icaDownloadInfo.getPayloadType());
      specificPayload.put("resourceName", icaDownloadInfo.getResourceName());
    } catch (JSONException ex) {
      AppLog.error(TAG, "generate ica download payload with exception.");
    }
    return specificPayload.toString();
  }

  /**
   * type and code are added only when non-null. The other three are always put, and a null value
   * leaves its key out. On a JSONException the partial object is returned.
   */
  public String buildAppLaunchPayload(AppLaunchEvent appLaunchEvent) {
    JSONObject specificPayload;
    specificPayload = new JSONObject();
    try {
      specificPayload.put("label", appLaunchEvent.getLabel());
      specificPayload.put("transactionId", appLaunchEvent.getTransactionId());
      specificPayload.put("appName", appLaunchEvent.getAppName());

      if (appLaunchEvent.getType() != null) {
        specificPayload.put("type", appLaunchEvent.getType());
      }
      if (appLaunchEvent.getCode() != null) {
        specificPayload.put("code", appLaunchEvent.getCode());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return specificPayload.toString();
  }

  /**
   * A null argument leaves its key out. The component value is fixed.
   */
  public String buildSessionManagerPayload(String type, String code, String message) {
    JSONObject specificPayload;
    specificPayload = new JSONObject();
    try {
      specificPayload.put("component", "SessionManager");
      specificPayload.put("type", type);
      specificPayload.put("code", code);
      specificPayload.put("message", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return specificPayload.toString();
  }

  /**
   * Like the other builders, a JSONException leaves a partial object, which is still returned as
   * text.
   */
  public String buildResponsePayload(ResponseEvent responseEvent) {

    JSONObject specificPayload;
    specificPayload = new JSONObject();
    try {
      specificPayload.put("response", responseEvent.getResponse());
      specificPayload.put("actionId", responseEvent.getActionId());
      specificPayload.put("compromisedDevice", responseEvent.getCompromisedDevice());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return specificPayload.toString();
  }

  /**
   * Device fields that buildEventPayload merges with the pending payload under "payload". The
   * ChromeOS test runs first, so a large ChromeOS device still reports "ChromeBook". An empty
   * deviceId, os or timezone omits its key, or returns null when that key's BoolPresets flag is
   * set. Any exception returns null, which makes buildEventPayload drop the event.
   */
  private JSONObject createCommonHeaders() {
    Context context = CitrixApplication.getApplication().getContext();
    String deviceId = DeviceInfo.getDeviceId();
    String platformExtraInfo;

    if (AndroidUtil.isChromeOsDevice(CitrixApplication.getApplication().getContext())) {
      platformExtraInfo = "ChromeBook";
    } else if (AndroidUtil.isLargeTablet(context)) {
      platformExtraInfo = "Tablet";
    } else {
      platformExtraInfo = "Phone";
    }
    String jailBroken = isDeviceRooted(context) ? "yes" : "no";
    String operatingSystem = "Android " + android.os.Build.VERSION.RELEASE;
    JSONObject jsonTimezone = getDeviceTimeZone();

    JSONObject jsonObject = new JSONObject();
    try {
      if (!isEmptyValue(deviceId)) {
        jsonObject.put("deviceId", deviceId);
      } else if (BoolPresets.ENABLED) {
        return null;
      }

      if (!isEmptyValue(platformExtraInfo)) {
        jsonObject.put("platformExtraInfo", platformExtraInfo);
      } else if (BoolPresets.DISABLED) {
        return null;
      }
      // The key is put only when the root check reports true, so when present it is always "yes".
      // This call runs all three checks and their logging a second time.
      if (isDeviceRooted(context)) {
        jsonObject.put("jailBroken", jailBroken);
      }
      if (!isEmptyValue(operatingSystem)) {
        jsonObject.put("os", operatingSystem);
      } else if (BoolPresets.ENABLED_COPY) {
        return null;
      }
      if (!isEmptyValue(jsonTimezone)) {
        jsonObject.put("timezone", jsonTimezone);
      } else if (BoolPresets.ENABLED_COPY_2) {
        return null;
      }

      jsonObject.put("deviceName", android.os.Build.DEVICE);
      jsonObject.put("deviceModel", getDeviceModel());
    } catch (Exception ex) {
      AppLog.error(TAG, "Exception in createCommonHeaders: " + ex.toString());
      return null;
    }
    return jsonObject;
  }

  /**
   * Reads the secure preference keyed by the current store's title. With no store, the key is "".
   */
  String getUserSamAccountName() {
    String store = this.store != null ? this.store.getTitle() : "";
    return SecurePrefs.getInstance().getSecureString(store);
  }

  /**
   * Compares eventType, ignoring case, with the names of the six listed session events from
   * Constants.toEventName.
   */
  private boolean isSessionEvent() {
    List<CasEvents> casEvents = Arrays.asList(CasEvents.SESSION_ICA_FILE_DOWNLOAD,
        CasEvents.TRANSPORT_CONNECT,
        CasEvents.SESSION_MANAGER_LAUNCH,
        CasEvents.SESSION_MANAGER_CLXMTP,
        CasEvents.SESSION_MANAGER_CONNECT,
        CasEvents.SESSION_MANAGER_LEASE_RESOLUTION);
    for (CasEvents event : casEvents) {
      if (Constants.toEventName(event).equalsIgnoreCase(this.eventType)) return true;
    }
    return false;
  }

  /**
   * Session fields are merged only for session events, and session values win on shared keys. If
   * the session build returns null, the payload comes back unchanged. createSessionLaunchPayload
   * and its store lookups run for every event, because the call comes before the check.
   */
  JSONObject addSessionPayload(JSONObject specificPayload, String icaSrid) {
    JSONObject session = createSessionLaunchPayload(icaSrid);
    if (isSessionEvent()) {
      return session != null ? mergeJsonObjects(specificPayload, session) : specificPayload;
    }
    return specificPayload;
  }

  /**
   * true gives "Web" and false gives "InApp". The object is changed in place.
   */
  void addLaunchSource(@NonNull JSONObject specificPayload, boolean icaSrid) {
    try {
      if (icaSrid)
        specificPayload.put("launchSource", "Web");
      else
        specificPayload.put("launchSource", "InApp");
    } catch (Exception ex) {
      AppLog.error(TAG, ex.toString());
    }
  }

  /**
   * Sender and user details for session events. Returns null when there is no device id or any
   * exception occurs. "time" reuses the stored row's timestamp, not the current time.
   */
  private JSONObject createSessionLaunchPayload(String icaSrid) {
    JSONObject session = new JSONObject();
    String senderId = DeviceInfo.getDeviceId();
    String senderPlatform = "Android " + android.os.Build.VERSION.RELEASE;
    String senderPrivateIp = AndroidUtil.getLocalIpAddress();
    String userId = null;
    // The passed value is kept only when storeId is an ICA SRID parameter; otherwise the
    // preference-based account name replaces it.
    icaSrid = AndroidUtil.isIcaSridParam(this.storeId) ? icaSrid : getUserSamAccountName();
    IStoreRepository repository = DependencyFactory.createStoreRepository();
    String storeToken = repository.getStoreToken(this.storeId);
    Store store = repository.getStoreInput(storeToken).getStore();
    // userId is set only for a StoreFrontStore; for other store types it stays null and is
    // omitted.
    if (store instanceof StoreFrontStore)
      userId = ((StoreFrontStore) store).getUserLogin();

    try {
      String senderName = android.os.Build.DEVICE;
      if (!isEmptyValue(senderName)) {
        session.put("senderName", senderName);
      }
      if (!isEmptyValue(senderId)) {
        session.put("senderId", senderId);
      } else {
        AppLog.error(TAG, "senderID is mandatory, return null");
        return null;
      }

      if (!isEmptyValue("23.3.7")) {
        session.put("senderVersion", "23.3.7");
      }

      if (!isEmptyValue(senderPrivateIp)) {
        session.put("senderPrivateIp", senderPrivateIp);
      }
      if (!isEmptyValue(userId)) {
        session.put("userId", userId);
      }
      if (!isEmptyValue(icaSrid)) {
        session.put("userSAMAccountName", icaSrid);
      }
      session.put("senderPlatform", senderPlatform);
      session.put("time", this.timeStamp);
    } catch (Exception ex) {
      AppLog.error(TAG, "Exception in createSessionLaunchSpecificPayload: " + ex.toString());
      return null;
    }

    return session;
  }

  /**
   * When icaSrid is true it uses icaSridVal, otherwise the preference value. It adds
   * {"user":{"sAMAccountName":...}} only for a non-empty name, returns the same object, and
   * returns null on exception.
   */
  JSONObject addUserInfo(JSONObject specificPayload, boolean icaSrid, String icaSridVal) {
    icaSridVal = icaSrid ? icaSridVal : getUserSamAccountName();
    try {

      if (icaSridVal != null && !icaSridVal.isEmpty()) {
        JSONObject userInfo = new JSONObject();
        userInfo.put("sAMAccountName", icaSridVal);
        specificPayload.put("user", userInfo);
      }
    } catch (Exception ex) {
      AppLog.error(TAG, "Exception in createCommonHeaders while adding user: " + ex.toString());
      return null;
    }

    return specificPayload;
  }

  /**
   * Builds the top-level envelope: fixed ver, prod and $schema plus the computed fields. An empty
   * computed value omits its key, or returns null when its BoolAliases flag is set. id is a new
   * random UUID on every call, so a rebuilt event gets a new id. Any exception returns null.
   */
  JSONObject buildFullPayload(String icaSridVal) {
    JSONObject finalPayload;
    finalPayload = new JSONObject();
    try {
      String productType = "XA.Receiver.Android";
      String productVersion = AndroidUtil.getAppVersionName();
      String device_info = DeviceInfo.getDeviceId();
      String eventId = UUID.randomUUID().toString();
      String casTimeStamp = this.timeStamp;
      String privateIp = AndroidUtil.getLocalIpAddress();
      DependencyFactory.createStoreRepository().getStoreToken(this.storeId);
      boolean icaSrid = AndroidUtil.isIcaSridParam(this.storeId);
      // If "publicIPv4" is missing, get throws and the exception is caught, so publicIPv6 is never
      // read and both stay null.
      JSONObject publicIpResult = CasPublicIpProvider.Companion.fetchPublicIp(this.locateIpUrl);
      Object publicIpv4 = null;
      Object publicIpv6 = null;

      if (publicIpResult != null) {
        try {
          publicIpv4 = publicIpResult.get("publicIPv4");
          publicIpv6 = publicIpResult.get("publicIPv6");
        } catch (JSONException ex) {
          AppLog.error(TAG, "Exception while getting key-value information from JSONObject " + ex.getMessage());
        }
      }

      // Setting tokenJSONObject
      JSONObject tokenJSONObject = new JSONObject();
      // org.json stores nothing for a null value, so this object stays empty and the token check
      // below takes its flag branch.
      tokenJSONObject.put("token", null);

      // finalPayload is changed in place, so the "user" key is present even though the return
      // value is not kept.
      addUserInfo(finalPayload, icaSrid, icaSridVal);

      finalPayload.put("ver", 1);
      finalPayload.put("prod", productType);
      finalPayload.put("$schema", "https://schemas.example/schemas/event.json");
      if (!isEmptyValue(this.eventType)) {
        finalPayload.put("type", this.eventType);
      } else if (BoolAliases.TRUE_PRIMARY) {
        return null;
      }

      if (!isEmptyValue(productVersion)) {
        finalPayload.put("prodVer", productVersion);
      } else if (BoolAliases.TRUE_SECONDARY) {
        return null;
      }

      if (!isEmptyValue(device_info)) {
        finalPayload.put("dvc", device_info);
      } else if (BoolAliases.TRUE_TERTIARY) {
        return null;
      }

      if (!isEmptyValue(eventId)) {
        finalPayload.put("id", eventId);
      } else if (BoolAliases.TRUE_QUATERNARY) {
        return null;
      }

      if (!isEmptyValue(casTimeStamp)) {
        finalPayload.put("st", casTimeStamp);
      } else if (BoolAliases.TRUE_QUINARY) {
        return null;
      }

      if (!isEmptyValue(privateIp)) {
        finalPayload.put("ip", privateIp);
      } else if (BoolAliases.FALSE_PRIMARY) {
        return null;
      }

      // JSONObject.NULL prints as "null", so a JSON null from the lookup is treated as absent,
      // like a Java null.
      if (!isEmptyValue(publicIpv4) && publicIpv4 != null && !publicIpv4.toString().equals("null")) {
        finalPayload.put("publicIPv4", publicIpv4);
      } else if (BoolAliases.FALSE_SECONDARY) {
        return null;
      }

      if (!isEmptyValue(publicIpv6) && publicIpv6 != null && !publicIpv6.toString().equals("null")) {
        finalPayload.put("publicIPv6", publicIpv6);
      } else if (BoolAliases.FALSE_SECONDARY)
        return null;

      if (!isEmptyValue(tokenJSONObject)) {
        finalPayload.put("token", tokenJSONObject);
      } else if (BoolAliases.FALSE_TERTIARY) {
        return null;
      }
    } catch (Exception ex) {
      AppLog.error(TAG, "Exception in createCommonHeaders: " + ex.toString());
      return null;
    }

    return finalPayload;
  }

  public void setStore(Store store) {
    this.store = store;
  }

  /**
   * A timestamp outside the five-day window deletes the row without any upload. Otherwise the
   * payload is built and uploaded. Afterwards the row is deleted if the uploader reports success,
   * or else its Payload is rewritten with the built payload. On the stale path finalPayload stays
   * null, so updatePayload writes nothing. A rewritten payload carries "$schema", so the next
   * flush sends it as is.
   */
  private void uploadStoredEvent(@NonNull Context context) {
    JSONObject finalPayload = null;
    EventHubUploader eventHubUploader = new EventHubUploader(this.store);
    boolean isValidTimeStamp = isValidTimeStamp(this.timeStamp);

    if (isValidTimeStamp) {
      finalPayload = buildEventPayload();

      if (!isEmptyValue(finalPayload)) {
        if (eventHubUploader.uploadToEventHub(this.storeId, finalPayload)) {
          AppLog.info(TAG, "Event : " + this.eventType + " - successfully uploaded to eventhub");
        } else
          AppLog.error(TAG, "Event : " + this.eventType + " - unable to upload to eventhub");
      } else
        AppLog.error(TAG, "Final payload to be sent to event hub was empty");
    } else {
      deleteStoredEvent(context, this.timeStamp);
    }

    // If upload was successful, delete the old
    // Else update old event to keep persisting
    if (eventHubUploader.isUploaded())
      deleteStoredEvent(context, this.timeStamp);
    else
      updatePayload(context, this.timeStamp, finalPayload);
  }

  /**
   * Rewrites the Payload column of rows with the given TimeStamp. A null payload writes nothing,
   * so the row keeps its old text.
   */
  private void updatePayload(@NonNull Context context, @NonNull String timeStamp, JSONObject payload) {
    String selection = "TimeStamp = ?";
    String[] selectionArge = {timeStamp};

    ContentValues values = new ContentValues();
    try {
      if (payload != null) {
        values.put("Payload", payload.toString());
        context.getContentResolver().update(payloadUri, values, selection, selectionArge);
      }
    } catch (Exception ex) {
      AppLog.error(TAG, ex.toString());
    }
  }

  /**
   * A pending payload that already has a "user" or "$schema" key is treated as a finished event and
   * sent as it is. Anything else is wrapped: full headers, then common headers merged with the pending keys,
   * then session data under "payload". When pendingPayload is null, an empty object comes back,
   * and the caller logs it as empty.
   */
  private JSONObject buildEventPayload() {
    JSONObject eventPayload = new JSONObject();
    try {
      if (this.pendingPayload != null) {
        JSONObject pendingPayloadJson = new JSONObject(this.pendingPayload);
        boolean isIcaFile = AndroidUtil.isIcaSridParam(this.storeId);
        // launchSource is added before the finished-event check, so even a stored finished event
        // gets it at top level on each flush.
        addLaunchSource(pendingPayloadJson, isIcaFile);
        String icaSrid = "";
        if (!pendingPayloadJson.has("user") && !pendingPayloadJson.has("$schema")) {
          if (pendingPayloadJson.has("session-userName")) {
            // A "session-userName" value in the pending payload becomes icaSrid, which feeds both
            // the user info and the session details.
            icaSrid = pendingPayloadJson.getString("session-userName");
          }
          eventPayload = buildFullPayload(icaSrid);
          JSONObject specificHeader = createCommonHeaders();
          // If either builder returns null, the whole event is dropped, and uploadStoredEvent logs
          // the payload as empty.
          if (eventPayload == null || specificHeader == null)
            return null;
          JSONObject specificPayload = mergeJsonObjects(specificHeader, pendingPayloadJson);
          specificPayload = addSessionPayload(specificPayload, icaSrid);
          eventPayload.put("payload", specificPayload);

        } else {
          eventPayload = pendingPayloadJson;
        }
      }
    } catch (Exception ex) {
      AppLog.error(TAG, ex.toString());
      return null;
    }
    return eventPayload;
  }

  /**
   * Synchronized because every row passes through the shared instance fields; a second caller
   * waits until all rows are done. The empty selection with no arguments reads all rows. If any
   * expected column is missing, the method returns without processing. An exception stops the
   * remaining rows, and the cursor is always closed.
   */
  @SuppressLint("Range")
  public synchronized void flushStoredEvents() {
    Cursor cursor = null;
    Context context = CitrixApplication.getApplication().getContext();
    String[] projection = {"StoreId", "EventType", "Payload", "TimeStamp"};
    String selection = "";
    String[] selectionArgs = {};

    try {
      // 1. construct the event
      // 2. upload the event to event hub
      // 3. delete the event
      cursor = context.getContentResolver().query(payloadUri, projection, selection, selectionArgs, null);

      if (cursor != null && cursor.moveToFirst()) {
        int eventTypeColumnIndex = cursor.getColumnIndex("EventType");
        if (eventTypeColumnIndex == -1) return;
        int timeStampColumnIndex = cursor.getColumnIndex("TimeStamp");
        if (timeStampColumnIndex == -1) return;
        int payloadColumnIndex = cursor.getColumnIndex("Payload");
        if (payloadColumnIndex == -1) return;
        int storeIdColumnIndex = cursor.getColumnIndex("StoreId");
        if (storeIdColumnIndex == -1) return;

        do {
          //Get all attributes from stored events
          this.eventType = cursor.getString(eventTypeColumnIndex);
          this.timeStamp = cursor.getString(timeStampColumnIndex);
          this.pendingPayload = cursor.getString(payloadColumnIndex);
          // All four fields must be set before uploadStoredEvent, which reads them rather than
          // taking arguments.
          this.storeId = cursor.getString(storeIdColumnIndex);

          //upload the stored event to event hub; it is deleted from the table once uploaded, otherwise kept
          uploadStoredEvent(context);
        } while (cursor.moveToNext());
      }
    } catch (Exception ex) {
      AppLog.error(TAG, ex.toString());
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Holder class for lazy creation: the instance is built when getInstance first touches this
   * class.
   */
  private static class InstanceHolder {
    static final PayloadFormationHelper instance = new PayloadFormationHelper();
  }
}
