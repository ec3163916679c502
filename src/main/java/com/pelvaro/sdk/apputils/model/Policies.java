/*
 * Holds a set of named policy settings as a string-to-string map. The map starts from a built-in
 * default table, and values read from XML, a JSON snapshot or a caller's map are laid over it. XML
 * input is read by a SAX handler that stores the text of each element directly under a Policies
 * root, and buildPoliciesXml writes the map back in the same flat shape. For JSON persistence,
 * toJSONObject writes the acquisition time, the cached XML bytes and the map, and CREATOR feeds
 * those bytes back into the String constructor. Typed getters turn stored strings into booleans,
 * ints and longs. The offline and resource expiry times are derived from two of those values, with
 * every constructor loading the defaults before anything else.
 */
package com.pelvaro.sdk.apputils.model;

import android.text.TextUtils;

import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the policies that are returned and store in memory
 */
public class Policies implements ExtJsonObject.IObjectWriter {
    /**
     * Turns bytes produced from toJSONObject back into an object: they are decoded with the
     * platform charset and passed to the JSON constructor, which rebuilds the map and the XML
     * cache.
     */
    public static final ExtJsonObject.IObjectCreator<Policies> CREATOR = (byteArray) -> createFromBytes(byteArray);
    public static final int ENCRYPTION_VERSION1 = 1;
    public static final int ENCRYPTION_VERSION2 = 2;
    public static final String KEY_POLICIES = "Policies";

    //region Settings
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
    public static final String VALUE_EMPTY = "";
    public static final String VALUE_OFF = "Off";
    /**
     * Read by getMaxOfflineMillis as a whole number of hours, or minutes with debug time units;
     * the default of 72 gives 72 × 3,600,000 = 259,200,000 ms.
     */
    public static final String POLICY_MAX_OFFLINE_PERIOD = "MaxOfflinePeriod";
    public static final String VALUE_DEFAULT_REAUTHENTICATION_PERIOD = "8";
    public static final String POLICY_REAUTHENTICATION_PERIOD = "ReauthenticationPeriod";
    public static final String POLICY_BLOCK_ROOTED_DEVICES = "BlockRootedDevices";
    public static final String POLICY_BLOCK_DEBUGGER_ACCESS = "BlockDebuggerAccess";
    public static final String POLICY_WIFI_ONLY = "WifiOnly";
    public static final String POLICY_REQUIRE_INTERNAL_NETWORK = "RequireInternalNetwork";
    public static final String POLICY_REQUIRE_DEVICE_ENCRYPTION = "RequireDeviceEncryption";
    public static final String POLICY_REQUIRE_DEVICE_LOCK = "RequireDeviceLock";
    public static final String VALUE_PATTERN_LOCK = "PatternScreenLock";
    public static final String VALUE_PIN_OR_PASSCODE = "PinOrPasscode";
    public static final String POLICY_INTERNAL_WIFI_NETWORK = "InternalWifiNetworks";
    public static final String POLICY_ALLOWED_WIFI_NETWORK = "AllowedWifiNetworks";
    public static final String POLICY_UPGRADE_GRACE_PERIOD = "UpgradeGracePeriod";
    public static final String POLICY_DISABLE_REQUIRED_UPGRADE = "DisableRequiredUpgrade";
    public static final String POLICY_AUTH_FAILURES_BEFORE_LOCK = "AuthFailuresBeforeLock";
    public static final String POLICY_WIPE_DATA_ON_APP_LOCK = "WipeDataOnAppLock";
    public static final String POLICY_ACTIVE_POLL_PERIOD = "ActivePollPeriod";
    public static final String VALUE_ACTIVE_POLL_PERIOD_DEFAULT = "60";
    public static final String POLICY_DISABLE_LOCALHOST_CONNECTIONS = "DisableLocalhostConnections";
    public static final String POLICY_DISABLE_CAMERA = "DisableCamera";
    public static final String POLICY_DISABLE_MICROPHONE = "DisableMicrophone";
    public static final String POLICY_DISABLE_GALLERY = "DisableGallery";
    public static final String POLICY_DISABLE_LOCATION = "DisableLocation";
    public static final String POLICY_DISABLE_SMS = "DisableSms";
    public static final String POLICY_DISABLE_SCREEN_CAPTURE = "DisableScreenCapture";
    public static final String POLICY_DISABLE_SENSOR = "DisableSensor";
    public static final String POLICY_DISABLE_NFC = "DisableNFC";
    /**
     * When this reads true, both expiry calculations count in minutes: a MaxOfflinePeriod of 72
     * then lasts 4,320,000 ms instead of 259,200,000 ms, and a ResourceExpiration of 14 lasts
     * 840,000 ms instead of 14 days.
     */
    public static final String POLICY_USE_DEBUG_TIME_UNITS = "UseDebugTimeUnits";
    public static final String POLICY_ENABLE_GOOGLE_ANALYTICS = "EnableGoogleAnalytics";
    public static final String POLICY_ANALYTICS_DETAIL = "AnalyticsDetail";
    public static final String VALUE_ANALYTICS_DETAIL_COMPLETE = "AnalyticsDetailComplete";
    public static final String VALUE_ANALYTICS_DETAIL_ANONYMOUS = "AnalyticsDetailAnonymous";
    public static final String VALUE_ANALYTICS_DISABLED = "AnalyticsDetail_Disabled_";

    //endregion
    //region Authentication
    public static final String POLICY_AUTHSUPPORT = "EnableVPNModeSwitch";
    public static final String POLICY_NETWORKACCESSMODE = "PreferredVpnMode";
    public static final String VALUE_OFFLINE = "Offline";
    public static final String VALUE_ONLINE = "Online";
    public static final String VALUE_OFFLINE_ACCESS_ONLY = "OfflineAccessOnly";
    public static final String VALUE_OFFLINE_ACCESS_PERMITTED = "OfflineAccessPermitted";
    public static final String POLICY_MVPN_REDIRECT_WEB_TRAFFIC_WITH_SSO = "MvpnRedirectWebTrafficWithSSO";
    public static final String POLICY_MVPN_DISABLE_TCP_REDIRECT = "MvpnDisableTcpRedirect";
    /**
     * This key appears twice in the default table, first with the UsePreviousSettings string and
     * later with "false"; initWithDefaults puts pairs in order, so the later "false" is the
     * default that remains.
     */
    public static final String POLICY_MVPN_SESSION_REQUIRED = "MvpnSessionRequired";
    public static final String POLICY_MVPN_RESOURCE = "MvpnResource";

    public static final String POLICY_MVPN_EXCLUDE_DOMAINS = "MvpnExcludeDomains";
    public static final String POLICY_MVPN_GATEWAY_ADDRESS = "MvpnGatewayAddress";

    public static final String POLICY_PAC_FILE_URL = "PACFileURL";
    public static final String POLICY_ADAL_AUTHORITY = "ADALAuthority";
    public static final String POLICY_ADAL_REDIRECT_URI = "ADALRedirectUri";
    public static final String POLICY_ADAL_SKIP_BROKER = "ADALSkipBroker";
    //endregion
    //region Encryption Keys
    public static final String POLICY_ENCRYPTION_KEYS = "EncryptionKeys";
    public static final String POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE = "PrivateFileEncryptionEnum";
    public static final String POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC = "PublicFileEncryptionEnum";
    public static final String POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION = "PublicFileEncryptionMigrationEnum";
    public static final String POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST = "PublicFileEncryptionExcludeList";
    public static final String POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST = "PrivateFileEncryptionExcludeList";
    public static final String POLICY_ENCRYPT_LOGS = "EncryptLogs";
    public static final String VALUE_PLATFORM = "Platform";
    public static final String VALUE_PRIVATE = "Private";
    public static final String VALUE_FILE_ENCRYPTION_VERSION1 = "1";
    public static final String VALUE_FILE_ENCRYPTION_VERSION2 = "2";

    public static final String POLICY_FILE_ENCRYPTION_VERSION = "EncryptionVersionEnum";
    public static final String VALUE_FILE_ENCRYPTION_APPLICATION = "Application";
    public static final String POLICY_FILE_ENCRYPTION_ACCESS_LIMITS = "PublicFileAccessLimitsList";
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE = "Write";
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_ANY = "Any";
    /**
     * Comma-separated list in which each entry begins with ^; it is the default value of
     * PublicFileEncryptionExcludeList.
     */
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT = "^Alarms/,^DCIM,^Download/,^Movies/,^Music/,^Notifications/,^Pictures/,^Playlists/,^Podcasts/,^Ringtones/";
    //endregion
    //region Wrapping
    public static final String POLICY_SECURITY_GROUP = "SecurityGroup";
    public static final String POLICY_CUT_AND_COPY = "CutAndCopy";
    public static final String POLICY_PASTE = "Paste";
    public static final String POLICY_SECURE_WEB_DOMAINS = "SecureWebDomains";
    public static final String POLICY_DOCUMENT_EXCHANGE = "DocumentExchange";
    //endregion
    //region Policy Names

    public static final String VALUE_UNRESTRICTED = "Unrestricted";
    public static final String VALUE_ALLOW = "Allow";
    public static final String VALUE_BLOCK = "Block";
    public static final String VALUE_WARN = "Warn";

    /**
     * Same string as POLICY_SECURITY_GROUP, so a lookup with either constant reads the same map
     * entry.
     */
    public static final String VALUE_SECURITY_GROUP = "SecurityGroup";

    public static final String VALUE_VPN = "FullTunnel";
    public static final String VALUE_SECUREBROWSE = "SecureBrowse";
    //endregion
    //region Secure Browse Settings
    public static final String VALUE_BLOCKED = "Blocked";
    public static final String POLICY_SDK_MODE_CONTROL = "SDKModeControl";
    public static final String POLICY_SYSTEM_LOG_REDIRECT = "RedirectSystemLogs";
    public static final String POLICY_DEFAULT_LOG_LEVEL = "DefaultLoggerLevel";
    /**
     * Kept as an int here and stored in the default table as the string "4"; the file size and
     * file count defaults below are converted the same way.
     */
    public static final int VALUE_DEFAULT_LOG_LEVEL = 4;
    public static final String POLICY_DEFAULT_LOG_TARGET = "DefaultLoggerOutput";
    public static final String VALUE_LOG_TARGET_CONSOLE = "console";
    public static final String VALUE_LOG_TARGET_FILE = "file";
    /**
     * Alias of VALUE_LOG_TARGET_FILE, so the default log target is "file".
     */
    public static final String VALUE_DEFAULT_LOG_TARGET = VALUE_LOG_TARGET_FILE;
    public static final String POLICY_DEFAULT_LOG_FILE_SIZE = "MaxLogFileSize";
    public static final int VALUE_DEFAULT_LOG_FILE_SIZE = 2;
    public static final String POLICY_DEFAULT_LOG_FILE_COUNT = "MaxLogFiles";
    public static final int VALUE_DEFAULT_LOG_FILE_COUNT = 4;
    public static final String POLICY_DISABLE_LOGGING = "BlockLogs";
    public static final String VALUE_NOT_REQUIRED = "NotRequired";
    public static final String VALUE_ENTERPRISE_LOGON_REQUIRED = "EnterpriseLogonRequired";
    public static final String VALUE_DISABLED = "Disabled";
    public static final String VALUE_ENABLED = "Enabled";
    public static final String POLICY_GEOFENCE_CENTER_LATITUDE = "GeofenceLatitude";
    public static final String POLICY_GEOFENCE_CENTER_LONGITUDE = "GeofenceLongitude";
    public static final String POLICY_GEOFENCE_RADIUS = "GeofenceRadius";
    public static final String POLICY_DISABLE_PRINTING = "DisablePrinting";
    public static final String POLICY_CERTIFICATE_LABEL = "CertificateLabel";
    public static final String POLICY_APPLICATION_PASSCODE_REQUIRED = "AppPasscode";
    public static final String POLICY_ONLINE_SESSION_REQUIRED = "OnlineSessionRequired";
    public static final String POLICY_SPLIT_TUNNEL_REVERSE_EXCLUSION_LIST = "SplitTunnelReverseExclusionList";
    public static final String POLICY_URL_EXCLUSION_LIST = "UrlExclusionList";
    public static final String POLICY_OPENIN_EXCLUSION_LIST = "OpenInExclusionList";
    public static final String VALUE_OPENIN_EXCLUSION_DEFAULT = "";
    public static final String POLICY_INBOUND_DOCUMENT_EXCHANGE = "InboundDocumentExchange";
    public static final String POLICY_INBOUND_DOCUMENT_EXCHANGE_WHITELIST = "InboundDocumentExchangeWhitelist";
    public static final String POLICY_DISABLE_NETWORK_ACCESS = "DisableNetworkAccess";
    public static final String POLICY_NETWORK_ACCESS = "NetworkAccess";
    public static final String VALUE_NETWORK_ACCESS_BLOCKED = "NetworkAccessBlocked";
    public static final String VALUE_NETWORK_ACCESS_TUNNELED = "NetworkAccessTunneled";
    public static final String VALUE_NETWORK_ACCESS_TUNNELED_WEB_SSO = "MvpnNetworkAccessTunneledWebSSO";
    public static final String VALUE_NETWORK_ACCESS_UNRESTRICTED = "MvpnNetworkAccessUnrestricted";

    //Workmail settings
    public static final String POLICY_WORKMAIL_EXCHANGE_SERVER = "ExchangeServer";

    public static final String POLICY_WORKMAIL_MAIL_DOMAIN = "MailDomain";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES = "BackgroundServices";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION = "BackgroundServicesExpiration";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY = "BackgroundServicesGateway";


    public static final String POLICY_MAM_SDK_MVPN_NETWORK_ACCESS = "MamSdkMvpnNetworkAccess";
    public static final String VALUE_MANAGEMENT_MODE_SDK_APP = "SDKApp";
    public static final String VALUE_MANAGEMENT_MODE_LEGACY_WRAPPING = "LegacyWrapping";

    public static final String POLICY_MVPN_CLIENT_ID = "MvpnClientId";
    /**
     * Same string as POLICY_WORKMAIL_BACKGROUND_SERVICES, so both constants name one entry, whose
     * default is the empty string.
     */
    public static final String POLICY_BACKGROUND_SERVICES_LIST = "BackgroundServices";


    //Worxnotes
    public static final String POLICY_WORXNOTES_SERVER = "WorxNotesAccount";

    //Auth settings
    public static final String VALUE_0 = "0";
    public static final String POLICY_AUTH_AGFQDN = "StepupAuthAddress";

    public static final String POLICY_MVPN_NETWORK_ACCESS = "MvpnNetworkAccess";
    /**
     * Semicolon-separated list used as the default for EDPAppComplianceCriteria; the three
     * rooted-device lists below use the same separator.
     */
    public static final String VALUE_EDP_CRITRIA = "Android SDK 24;DebuggerAccess;RootedDevices;DeviceLock;DeviceEncrypted";
    public static final String VALUE_EDP_ROOTED_DEVICE_CRITERIA = "TestKeys;RootedPackages;RootedBinaries;OtaCerts";
    public static final String VALUE_EDP_ROOTED_BINARIES_CRITERIA = "su;sukernel;supolicy;daemonsu;sush;busybox;.su;su-backup;mu";
    public static final String VALUE_EDP_ROOTED_PACKAGES_CRITERIA = "eu.chainfire.*;com.noshufou.android.su;.*.superuser;com.zachspong.temprootremovejb;com.ramdroid.appquarantine;.*.superuserandrootchecker;.*.rootsuperuser;.*.hideroot;com.roottricksashens.app;.*.busybox;.*.busyboxonrails;.*.busybox.installer";
    public static final String POLICY_EDP_CRITERIA = "EDPAppComplianceCriteria";
    public static final String POLICY_EDP_ROOTED_DEVICE_CRITERIA = "EDPRootedDeviceCriteria";
    public static final String POLICY_EDP_ROOTED_BINARIES_CRITERIA = "EDPRootedBinariesCriteria";
    public static final String POLICY_EDP_ROOTED_PACKAGES_CRITERIA = "EDPRootedPackagesCriteria";
    public static final String POLICY_EDP_ENCRYPTION_RESPONSIBILITY = "EDPEncryptionRespEnum";
    public static final String VALUE_XENMOBILE = "XenMobile";
    public static final String POLICY_EDP_NON_COMPLIANCE_ACTION = "EDPAppComplianceEnum";
    public static final String POLICY_EDP_DISABLE_MIGRATION = "EDPDisableMigration";
    /**
     * Default for ResourceExpiration, counted in days by getResourceExpirationMillis: 14 days is
     * 1,209,600,000 ms.
     */
    public static final int VALUE_DEFAULT_EXPIRATION_DAYS = 14;
    public static final String POLICY_RESOURCE_EXPIRATION = "ResourceExpiration";
    /**
     * All the supported policies and their associated default value
     */
    private String[] defaultPolicies = {
            POLICY_MAX_OFFLINE_PERIOD, "72",
            POLICY_REAUTHENTICATION_PERIOD, VALUE_DEFAULT_REAUTHENTICATION_PERIOD,
            POLICY_BLOCK_ROOTED_DEVICES, VALUE_TRUE,
            POLICY_WIFI_ONLY, VALUE_FALSE,
            POLICY_REQUIRE_INTERNAL_NETWORK, VALUE_FALSE,
            POLICY_REQUIRE_DEVICE_ENCRYPTION, VALUE_FALSE,
            POLICY_REQUIRE_DEVICE_LOCK, VALUE_OFF,
            POLICY_INTERNAL_WIFI_NETWORK, VALUE_EMPTY,
            POLICY_ALLOWED_WIFI_NETWORK, VALUE_EMPTY,
            POLICY_UPGRADE_GRACE_PERIOD, "168",
            POLICY_DISABLE_REQUIRED_UPGRADE, VALUE_TRUE,
            POLICY_AUTH_FAILURES_BEFORE_LOCK, "5",
            POLICY_WIPE_DATA_ON_APP_LOCK, VALUE_FALSE,
            POLICY_ACTIVE_POLL_PERIOD, VALUE_ACTIVE_POLL_PERIOD_DEFAULT,
            POLICY_ENCRYPTION_KEYS, VALUE_OFFLINE,
            POLICY_FILE_ENCRYPTION_VERSION, VALUE_FILE_ENCRYPTION_VERSION2,
            POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE, VALUE_DISABLED,
            POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST, VALUE_EMPTY,
            POLICY_FILE_ENCRYPTION_ACCESS_LIMITS, VALUE_EMPTY,
            POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC, VALUE_DISABLED,
            POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST, VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT,
            POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION, VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE,
            POLICY_ENCRYPT_LOGS, VALUE_FALSE,
            POLICY_SECURITY_GROUP, VALUE_EMPTY,
            POLICY_CUT_AND_COPY, VALUE_UNRESTRICTED,
            POLICY_PASTE, VALUE_UNRESTRICTED,
            POLICY_SECURE_WEB_DOMAINS, VALUE_EMPTY,
            POLICY_DOCUMENT_EXCHANGE, VALUE_UNRESTRICTED,
            POLICY_OPENIN_EXCLUSION_LIST, VALUE_OPENIN_EXCLUSION_DEFAULT,
            POLICY_INBOUND_DOCUMENT_EXCHANGE, VALUE_UNRESTRICTED,
            POLICY_INBOUND_DOCUMENT_EXCHANGE_WHITELIST, VALUE_EMPTY,
            POLICY_NETWORK_ACCESS, VALUE_UNRESTRICTED,
            POLICY_MVPN_NETWORK_ACCESS, "MvpnNetworkAccessUsePreviousSettings",
            POLICY_DISABLE_LOCALHOST_CONNECTIONS, VALUE_FALSE,
            POLICY_DISABLE_CAMERA, VALUE_TRUE,
            POLICY_DISABLE_MICROPHONE, VALUE_TRUE,
            POLICY_DISABLE_LOCATION, VALUE_TRUE,
            POLICY_DISABLE_SMS, VALUE_TRUE,
            POLICY_DISABLE_SCREEN_CAPTURE, VALUE_TRUE,
            POLICY_DISABLE_SENSOR, VALUE_TRUE,
            POLICY_DISABLE_NFC, VALUE_TRUE,
            POLICY_DISABLE_LOGGING, VALUE_FALSE,
            POLICY_DISABLE_PRINTING, VALUE_TRUE,
            POLICY_CERTIFICATE_LABEL, VALUE_EMPTY,
            POLICY_ONLINE_SESSION_REQUIRED, VALUE_FALSE,
            POLICY_MVPN_SESSION_REQUIRED, "MvpnSessionRequiredUsePreviousSettings",
            POLICY_APPLICATION_PASSCODE_REQUIRED, VALUE_TRUE,
            POLICY_GEOFENCE_CENTER_LATITUDE, "0",
            POLICY_GEOFENCE_CENTER_LONGITUDE, "0",
            POLICY_GEOFENCE_RADIUS, "0",
            POLICY_SPLIT_TUNNEL_REVERSE_EXCLUSION_LIST, "",

            POLICY_MVPN_REDIRECT_WEB_TRAFFIC_WITH_SSO,VALUE_TRUE,
            POLICY_MVPN_DISABLE_TCP_REDIRECT,VALUE_TRUE,
            POLICY_MVPN_SESSION_REQUIRED,VALUE_FALSE,

            POLICY_MVPN_EXCLUDE_DOMAINS,"",
            POLICY_MVPN_GATEWAY_ADDRESS,"",

            POLICY_URL_EXCLUSION_LIST, "",
            POLICY_USE_DEBUG_TIME_UNITS, VALUE_FALSE,
            POLICY_ENABLE_GOOGLE_ANALYTICS, VALUE_TRUE,
            POLICY_DISABLE_GALLERY, VALUE_FALSE,
            POLICY_BLOCK_DEBUGGER_ACCESS, VALUE_TRUE,
            POLICY_WORKMAIL_EXCHANGE_SERVER, "",
            POLICY_WORKMAIL_MAIL_DOMAIN, "",
            POLICY_WORKMAIL_BACKGROUND_SERVICES, "",
            POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION, "168",
            POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY, "",
            POLICY_DEFAULT_LOG_LEVEL, Integer.toString(VALUE_DEFAULT_LOG_LEVEL),
            POLICY_DEFAULT_LOG_TARGET, VALUE_DEFAULT_LOG_TARGET,
            POLICY_DEFAULT_LOG_FILE_SIZE, Integer.toString(VALUE_DEFAULT_LOG_FILE_SIZE),
            POLICY_DEFAULT_LOG_FILE_COUNT, Integer.toString(VALUE_DEFAULT_LOG_FILE_COUNT),
            POLICY_SYSTEM_LOG_REDIRECT, VALUE_FALSE,
            POLICY_EDP_ENCRYPTION_RESPONSIBILITY, VALUE_XENMOBILE,
            POLICY_EDP_CRITERIA, VALUE_EDP_CRITRIA,
            POLICY_EDP_NON_COMPLIANCE_ACTION, VALUE_BLOCK,
            POLICY_EDP_ROOTED_DEVICE_CRITERIA, VALUE_EDP_ROOTED_DEVICE_CRITERIA,
            POLICY_EDP_ROOTED_BINARIES_CRITERIA, VALUE_EDP_ROOTED_BINARIES_CRITERIA,
            POLICY_EDP_ROOTED_PACKAGES_CRITERIA, VALUE_EDP_ROOTED_PACKAGES_CRITERIA,
            POLICY_SDK_MODE_CONTROL, "SDKApp",
            POLICY_RESOURCE_EXPIRATION, Integer.toString(VALUE_DEFAULT_EXPIRATION_DAYS),
    };
    //endregion
    /**
     * Map that is where the policies are going to be stored.
     */
    private HashMap<String, String> policies = new HashMap<String, String>();
    /**
     * XML form of the map. Only the JSON constructor and getPoliciesXml assign it; parse,
     * setPolicyValue and the other constructors leave it unchanged, so after new Policies(map) it
     * stays null until getPoliciesXml is called.
     */
    private byte[] policiesXml;
    /**
     * The time the policy was create in sync with the time of the device
     */
    private long acquired;

    /**
     * The result of parse is ignored. On a parse error the object keeps the defaults plus any
     * entries stored before the error.
     */
    public Policies(InputStream in) {
        this.acquired = System.currentTimeMillis();
        this.initWithDefaults();
        this.parse(in);
    }

    /**
     * Restores an object written by toJSONObject; a malformed string makes ExtJsonObject throw
     * JSONException before any state is set.
     */
    public Policies(String object) throws JSONException {
        ExtJsonObject jsonObj = new ExtJsonObject(object);
        // A missing key gives 0 here, so the expiration becomes 259,200,000 ms after the epoch
        // with default settings, and hasExpired reports true.
        this.acquired = jsonObj.optLong("acquired");
        this.policiesXml = jsonObj.optByteArray("policiesXml");
        HashMap<String, String> policiesHashMap = jsonObj.optHashMapStringString("policiesHashMap");
        // Without a stored map the object ends up holding only the defaults.
        if (policiesHashMap == null) {
            logger.warning("Policies JSON did not contain policies HashMap");
            policiesHashMap = new HashMap<String, String>();
        }
        if (this.policies == null)
            this.policies = new HashMap<String, String>();
        // Defaults go in first and the stored map second, so saved values win, while keys that the
        // saved map lacks still get their default.
        this.initWithDefaults();
        policies.putAll(policiesHashMap);
        this.buildPoliciesXml();

        // Logs the whole JSON, including every policy value, at debug10 level.
        logger.debug10("Policies = " + jsonObj.toString());

    }

    /**
     * putAll copies the caller's entries into this object's own map, so later changes to the
     * argument do not reach it; the XML cache stays null here.
     */
    public Policies(Map<String, String> policies) {
        this.acquired = System.currentTimeMillis();
        this.initWithDefaults();
        this.policies.putAll(policies);
    }

    /**
     * The given bytes are parsed but not kept as the XML cache; a parse error leaves the defaults
     * plus whatever was read before it.
     */
    public Policies(byte[] policiesXML) {
        this.acquired = System.currentTimeMillis();
        this.initWithDefaults();
        this.parse(policiesXML);
    }

    /**
     * Holds only the defaults, with the current time as the acquisition time.
     */
    public Policies() {
        this.acquired = System.currentTimeMillis();
        this.initWithDefaults();
    }

    /**
     * Decodes the bytes with the platform default charset and treats them as JSON text, so a
     * malformed input surfaces as JSONException.
     */
    private static Policies createFromBytes(byte[] object) throws JSONException, IOException {
        return new Policies(new String(object));
    }

    /**
     * Writes each entry as <Key>value</Key> inside a <Policies> root, in HashMap iteration order.
     * A null value gives an empty element. Values have &amp;, &lt; and &gt; escaped, and the result is
     * encoded with the platform default charset.
     */
    private void buildPoliciesXml() {
        StringBuilder sb = new StringBuilder("<Policies>");
        for (Map.Entry<String, String> policy : policies.entrySet()) {
            sb.append('<').append(policy.getKey()).append('>');
            // Null values give an empty element, which parse reads back as "" rather than null.
            if (policy.getValue() != null) {
                // Escaping lets parse return the value unchanged: a&b is written as a&amp;b and
                // the SAX parser hands back a&b.
                sb.append(escapeXml(policy.getValue()));
            }
            sb.append("</").append(policy.getKey()).append('>');
        }
        sb.append("</Policies>");
        this.policiesXml = sb.toString().getBytes();
    }

    private static String escapeXml(String value) {
        // The & replacement must run first; if it ran last, the &lt; produced for "<" would turn
        // into &amp;lt; and read back as the literal text &lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A missing or non-numeric MaxOfflinePeriod parses to 0, which makes the expiration equal to
     * the acquisition time.
     */
    long getMaxOfflineMillis() {
        final int value = this.getPolicyValueAsInt(POLICY_MAX_OFFLINE_PERIOD);
        // With the debug flag missing or empty, the two-argument getter returns false, so the
        // value counts in hours.
        return (this.getPolicyValueAsBoolean(POLICY_USE_DEBUG_TIME_UNITS, false)
                ? TimeUnit.MINUTES
                : TimeUnit.HOURS).toMillis(value);
    }

    /**
     * Same pattern as getMaxOfflineMillis, but the unit is days unless debug time units are on.
     */
    long getResourceExpirationMillis(){
        final int value = this.getPolicyValueAsInt(POLICY_RESOURCE_EXPIRATION);
        return(this.getPolicyValueAsBoolean(POLICY_USE_DEBUG_TIME_UNITS, false)
                ? TimeUnit.MINUTES
                : TimeUnit.DAYS).toMillis(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the map takes part, so two objects with the same entries are equal even if they
        // were acquired at different times or hold different XML caches.
        if ((obj == null) || !(obj instanceof Policies))
            return false;
        Policies other = (Policies) obj;
        if (!policies.equals(other.policies))
            return false;
        return true;
    }

    /**
     * Get the time when the policy was created
     *
     * @return the time in milliseconds when the policy was create
     */
    public long getAcquired() {
        return acquired;
    }

    /**
     * Calculates and return the expiration time for the policy.
     *
     * @return return the time in milliseconds since the policy will start to expire
     */
    public long getExpiration() {
        // Example with default settings: an acquisition time of 1,000,000 gives 1,000,000 +
        // 259,200,000 = 260,200,000.
        return acquired + this.getMaxOfflineMillis();
    }

    /**
     * The resource will expire if the provided creation time and expiration period has elapsed
     *
     * @return true if the resource provided has expired
     */
    public boolean hasResourceExpired(long creationTime){
        // The comparison is strict, so at exactly creationTime plus the period the resource still
        // counts as unexpired; creationTime must be in the same epoch milliseconds as
        // System.currentTimeMillis.
        return System.currentTimeMillis()>creationTime+this.getResourceExpirationMillis();
    }

    public HashMap<String, String> getPoliciesHashMap() {
        // Returns the live map, defaults included, so changes made through it alter this object
        // and later XML output directly.
        return policies;
    }

    public byte[] getPoliciesXml() {
        // Rebuilds on every call, so the result reflects the latest setPolicyValue. It also
        // refreshes the cache that toJSONObject writes.
        this.buildPoliciesXml();
        return policiesXml;
    }

    /**
     * Get the value for a specific policy
     *
     * @param policyname the name of the policy you are looking for
     * @return
     * <br/> null - policy does not exist
     * <br>other - value for the policy
     */
    public String getPolicyValue(String policyname) {
        // Null only for a name that was never set and is absent from the default table, or for an
        // entry explicitly set to null.
        return policies.get(policyname);
    }

    public boolean getPolicyValueAsBoolean(String key) {
        String value = policies.get(key);
        // Only "false" and "no", in any letter case, give false. A missing key (null), "", "0" and
        // "Off" all give true, so the default "Off" of RequireDeviceLock reads as true here.
        return ((!"false".equalsIgnoreCase(value)) && (!"no".equalsIgnoreCase(value)));
    }

    public boolean getPolicyValueAsBoolean(String key, boolean defVal) {
        String value = policies.get(key);
        boolean result;
        // TextUtils.isEmpty covers both a missing key and an empty string; only then is defVal
        // returned instead of the rule in the one-argument form.
        if (!TextUtils.isEmpty(value)) {
            result = getPolicyValueAsBoolean(key);
        } else {
            result = defVal;
        }
        return result;
    }

    public int getPolicyValueAsInt(String key) {
        String value = policies.get(key);
        int retval = 0;
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for bad text. A
            // missing key, "", "72.5", " 5" or a value beyond the int range therefore all give 0.
            retval = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
        }
        return retval;
    }

    public long getPolicyValueAsLong(String key) {
        String value = policies.get(key);
        long retval = 0;
        try {
            // Same fallback as the int getter: a missing or unparsable value gives 0.
            retval = Long.parseLong(value);
        } catch (NumberFormatException ex) {
        }
        return retval;
    }

    /**
     * Hid if the policy has expired according to the device current time and
     * in sync with the policy acquired time
     *
     * @return true if the policy has expired
     */
    public boolean hasExpired() {
        // Strict comparison against acquired plus the max offline period; a MaxOfflinePeriod of 0
        // expires the policy one millisecond after acquisition.
        return System.currentTimeMillis() > this.getExpiration();
    }

    @Override
    public int hashCode() {
        // The hash covers only the policy map, matching equals.
        return Objects.hash(policies);
    }

    /**
     * Init the set of default policies. See {@link #defaultPolicies}
     */
    public void initWithDefaults() {
        // Walks the table two slots at a time as name/value pairs, so it relies on an even length.
        // Calling it after a parse overwrites parsed values for every listed key, but it removes
        // no other keys.
        for (int i = 0; i < defaultPolicies.length; i += 2)
            this.policies.put(defaultPolicies[i], defaultPolicies[i + 1]);
    }

    /**
     * Parse the policies given an input stream
     *
     * @param in the InputStream from where the policies are read from
     * @return true if they where successfully parsed
     */
    public boolean parse(InputStream in) {
        // A new factory and parser are created on each call, but the handler is a shared field, so
        // its flags carry over from one parse to the next.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser;
        boolean success = true;
        try {
            parser = factory.newSAXParser();
            // Parsed entries are merged into the existing map; keys that are not in the XML keep
            // their current values.
            parser.parse(in, this.xmlHandler);
        } catch (SAXException | ParserConfigurationException | IOException e) {
            logger.error(" Error while parsing PoliciesXML", e);
            // The result is false on any parser, configuration or I/O error, but entries stored
            // before the failure stay in the map.
            success = false;
        }
        return success;
    }

    /**
     * Does the same work as {@link #parse(byte[])} but this time it read
     * the policies from a string
     * See {@link #parse(InputStream)}
     */
    public boolean parse(String value) {
        // The string is encoded with the platform default charset before parsing.
        return this.parse(value.getBytes());
    }

    /**
     * Parses the policies is byte array format
     */
    public boolean parse(byte[] value) {
        return this.parse(new ByteArrayInputStream(value));
    }

    /**
     * sets the time the policy was created. This is
     * perfect when the policy was retrieved from a persistent storage
     * but you want to know when the policy came into scene
     */
    public void setAcquired(long acquired) {
        // Moves the start point of getExpiration and hasExpired; hasResourceExpired does not use
        // this value.
        this.acquired = acquired;
    }

    /**
     * Sets when the policy expiration date. The parameter that calculates this is the
     * the max allow offline time
     */
    public void setExpiration(long expiration) {
        // Only the acquisition time is stored. Example: an expiration of 500,000,000 with the
        // default 72 hours sets acquired to 240,800,000; a later change to MaxOfflinePeriod then
        // shifts getExpiration away from the value given here.
        this.acquired = expiration - this.getMaxOfflineMillis();
    }

    public void setPoliciesHashMap(HashMap<String, String> policies) {
        // The given map is stored as is, without merging defaults, and later changes made by the
        // caller show through.
        this.policies = policies;
    }

    public void setPolicyValue(String name, String value) {
        // The XML cache is not refreshed here; getPoliciesXml rebuilds it on its next call.
        policies.put(name, value);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject jsonObject = new ExtJsonObject();
        jsonObject.put("acquired", acquired);
        // Writes the cache as it stands, which may be null or older than the map; the JSON
        // constructor rebuilds it from the map anyway, so only the map and the acquisition time
        // affect a restored object.
        jsonObject.put("policiesXml", policiesXml);
        jsonObject.putHashMapStringString("policiesHashMap", policies);

        return jsonObject;
    }

    @Override
    public String toString() {
        // Lists each entry as key=value in HashMap iteration order.
        StringBuilder sb = new StringBuilder();
        sb.append("Policies").append(": [");
        if (policies != null) {
            for (Map.Entry<String, String> policy : policies.entrySet()) {
                sb.append(policy.getKey()).append("=")
                        .append(policy.getValue()).append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * SAX Handler for polices XML parsing.
     */
    private DefaultHandler xmlHandler = new DefaultHandler() {
        // True from a Policies start tag until its end tag, matched in any letter case; only that
        // end tag clears it, so the flag carries across parse calls.
        boolean inPolicies = false;
        // Name of the latest start element inside the root. Only one name is tracked, so values
        // are read from elements one level below Policies.
        String currentPolicyName;
        // Text collected since the most recent start tag.
        String text;

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters(char[] chars, int start, int length)
                throws SAXException {
            // SAX may deliver one element's text in several chunks, so the chunks are appended
            // rather than assigned; whitespace is kept untrimmed.
            this.text += new String(chars, start, length);
        }

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // The flag is cleared before the check below, so the closing tag of the root itself is
            // not stored as an entry.
            if (qName.equalsIgnoreCase("Policies"))
                this.inPolicies = false;
            if (this.inPolicies) {
                logger.debug10("Added policy: " + this.currentPolicyName + " = " + this.text);
                // Example: <Policies><WifiOnly>true</WifiOnly></Policies> stores WifiOnly =
                // "true", replacing the default "false".
                policies.put(this.currentPolicyName, this.text);
            }
        }

        /* (non-Javadoc)
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Resets the text so each element starts empty; a self-closing element such as
            // <CertificateLabel/> stores "".
            this.text = "";
            // The root start tag is not recorded as a name, because the flag is set only after
            // this check.
            if (this.inPolicies)
                this.currentPolicyName = qName;
            if (qName.equalsIgnoreCase("Policies"))
                this.inPolicies = true;
        }

        /**
         * External entities resolve to empty content so that nothing outside the document is read.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }
    };
    private static final Logger logger = Logger.getLogger("Policies");
}
