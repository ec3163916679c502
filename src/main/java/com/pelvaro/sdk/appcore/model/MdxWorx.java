/*
 * A static facade over one shared MamSdk instance. Nearly every public call first runs
 * ensureSdkInitialized, which builds the instance from the given Context on first use; with a null
 * Context it succeeds only if setMamSdk or an earlier call already supplied one. Device-level
 * queries reach DeviceInfo only when the SDK reports the SECURE_HUB client type. Other client
 * types get a log line and a fallback such as null, false or a MatrixCursor with default columns.
 * Crypto helpers delegate to CryptoAPI, policy reads and writes go to ConfigAPI, and dictionary
 * operations go to an IMdxDictionary under dictionaryLock, while policy events entering through
 * translatePolicyEvent are forwarded as Messages to Messengers registered per policy name.
 */
package com.pelvaro.sdk.appcore.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.dictionary.DeviceInfo;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifier;
import com.pelvaro.sdk.appcore.implementation.SdkDictionaryImpl;
import com.pelvaro.sdk.appcore.model.MamState.MAMClientType;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.api.CryptoAPI.CryptoType;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MdxWorx {
	/**
	 * Used as the account type when the client type is UNKNOWN, and always as the auth type in the
	 * cursor built for clients other than SECURE_HUB.
	 */
	public static final String TYPE_UNKNOWN = "Unknown";
	
	public static final String ACCOUNT_TYPE_MDX = "MDX";
	
	public final static String COLUMN_VAULT_STATUS = "VaultStatus"; // Integer
	
	public final static String COLUMN_ACCOUNT_TYPE = "AccountType";
	public final static String COLUMN_ACCOUNT_AUTH_TYPE = "AccountAuthType";
	
	public static final String COLUMN_POLICIES_XML = "PoliciesXML";

	/**
	 * Column names for the pinning cursors; other client types get default cursors built on these
	 * names instead of DeviceInfo data.
	 */
	public static final String COLUMN_KEY = "pinnedPublicKey";
	public static final String COLUMN_HOST = "host";
	public static final String COLUMN_PINNING_REQUIRED = "pinningRequired";
	
	private static final Logger logger = Logger.getLogger("MdxWorx");



	/**
	 * The shared SDK instance, set either by setMamSdk or lazily by ensureSdkInitialized; the
	 * other methods read it directly after that check.
	 */
	private static MamSdk mamSdk = null;

	/**
	 * The last key/agent pair accepted by setUserAgent; it stays null until one is accepted.
	 */
	private static Pair<String,String> userAgent = null;
	
	/**
	 * Reflective handle to Helper.willHostnameTunnel, found on the first isHostnameTunneled call;
	 * if the lookup fails it stays null and is tried again on the next call.
	 */
	private static Method hostnameTunnelMethod = null;

	// Policies that cannot be changed through setPolicy
	private static final Set<String>
			securePolicyNames = new HashSet<String>(Arrays.asList("MvpnNetworkAccess", "MamSdkMvpnNetworkAccess", "NetworkAccess",
					"MaxOfflinePeriod"));
	
	/**
	 * No instances are made; every member is static.
	 */
	private MdxWorx() {
	}

	/**
	 * Returns an empty array both when no SDK instance exists and when CryptoAPI throws, so an
	 * empty result can mean either failure as well as an empty plaintext.
	 */
	public static byte[] PBDecrypt(byte[] cipherText, byte[] salt, int itCount, char[] password) {
        if (!ensureSdkInitialized(null) ) { return new byte[0]; }

        byte[] plainText = new byte[0];
        try {
            plainText = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoType.CITRIX_CRYPTO).PBDecrypt(cipherText, salt, itCount, password);
        } catch (CryptoException e) {
            logger.critical("Failed to decrypt bytes", e);
        }

        logger.exit("PBDecrypt", plainText);
        return plainText;
	}

	/**
	 * Same failure rule as PBDecrypt: no SDK instance or a CryptoException yields an empty array.
	 */
	public static byte[] PBEncrypt(byte[] plainText, byte[] salt, int itCount, char[] password) {
        if (!ensureSdkInitialized(null) ) { return new byte[0]; }

        byte[] cipherText = new byte[0];
        try {
            cipherText = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoType.CITRIX_CRYPTO).PBEncrypt(plainText, salt, itCount, password);
        } catch (CryptoException e) {
            logger.critical("Failed to encrypt bytes", e);
        }

        logger.exit("PBEncrypt", cipherText);
        return cipherText;
	}

	/**
	 * Only the SECURE_HUB client type reaches DeviceInfo.clearCertCache, with both keep flags
	 * passed through; any other type, or no SDK instance, yields false.
	 */
	public static boolean clearCertCache(Context context, boolean keepKeyStore, boolean keepPolicies) {
        logger.exit("clearCertCache");

        if ( ensureSdkInitialized(context) ) {
            MAMClientType clientType = mamSdk.getMamClientType();
            if ( clientType == MAMClientType.SECURE_HUB ) {
                return DeviceInfo.clearCertCache(context, keepKeyStore, keepPolicies);
	 	 	}
	 	 	else {
		 	 	 logger.critical( "API 'clearCertCache' is not supported by " + clientType );
            }
        }

		return false;
	}
	
	/**
	 * Returns false without logging when the client type is not SECURE_HUB.
	 */
	public static boolean createWorxHomeLogonNotification(Context context) {
        logger.enter("createWorxHomeLogonNotification: context is " + ((context == null) ? "null" : "not null"));

        boolean result = false;
        if (ensureSdkInitialized(context) ) {
            if ( mamSdk.getMamClientType() == MAMClientType.SECURE_HUB ) {
                result = DeviceInfo.createLogonNotification(context);
            }
		}

		return result;
	}
	
	/**
	 * Runs under dictionaryLock like every other dictionary call; returns false when no SDK
	 * instance exists.
	 */
	public static boolean deleteDictionary(Context context, String name) {
        logger.enter("deleteDictionary", name);

        boolean result = false;
        if (ensureSdkInitialized(context)) {
            synchronized (dictionaryLock) {
                result = dictionary.deleteDictionary(context, name);
            }
        }

        logger.exit("deleteDictionary", name, result);
        return result;
	}
	
	public static boolean editDictionary(Context context, Object newValues) {
        logger.enter("editDictionary");

        boolean result = false;
        if (ensureSdkInitialized(context)) {
            // All dictionary access goes through dictionaryLock.
            synchronized (dictionaryLock) {
                result = dictionary.editDictionary(context, newValues);
            }
        }

        logger.exit("editDictionary", result);
        return result;
	}
	
	public static boolean editDictionary(Context context, String name, Bundle newValues) {
		return false;
	}

	public static int edpCheckCompliance(Context context) {
		return 0;
	}

	public static List<File> edpGetMigrationFileList(Context context) {
		return null;
	}

	public static int edpGetMigrationStatus() {
		return 0;
	}

	public static boolean edpMigrateFile(File file) {
		return false;
	}

	public static void edpSetMigrationStatus(int status, int errorObject) { }

	/**
	 * Fills output in place; the flag is CryptoAPI's own result, and false when there is no SDK
	 * instance or CryptoAPI throws.
	 */
	public static boolean fillWithRandom(byte[] output) {
        if (!ensureSdkInitialized(null) ) { return false; }

        boolean addedSuccess = false;
		try {
            addedSuccess = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoType.CITRIX_CRYPTO).fillWithRandom(output);
        } catch (CryptoException e) {
            logger.critical("Failed to get random bytes", e);
        }

        logger.exit("fillWithRandom", addedSuccess);
        return addedSuccess;
	}

	/**
	 * The SECURE_HUB path returns DeviceInfo's cursor unchanged, while every other client type
	 * gets a one-row cursor built here; a null result means no SDK instance.
	 */
	public static Cursor getAccountInfo(Context context) {

		Cursor response = null;

		String accountType = MdxWorx.TYPE_UNKNOWN;

		if ( ensureSdkInitialized(context) ) {

            MAMClientType clientType = mamSdk.getMamClientType();

            if ( clientType == MAMClientType.SECURE_HUB ) {

                logger.enter("getAccountInfo");

                accountType = MdxWorx.ACCOUNT_TYPE_MDX;

                response = DeviceInfo.getAccountInfo(context);
			}
			else {
                MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ACCOUNT_TYPE, COLUMN_ACCOUNT_AUTH_TYPE});

                // For example, an UNKNOWN client type gives the row (Unknown, Unknown), and any
                // other type besides SECURE_HUB gives (MDX, Unknown).
                if ( clientType == MAMClientType.UNKNOWN ) {
                    accountType = MdxWorx.TYPE_UNKNOWN;
                }
                else {
                    accountType = MdxWorx.ACCOUNT_TYPE_MDX;
                }

                cursor.addRow(new Object[]{accountType, MdxWorx.TYPE_UNKNOWN});

                response = cursor;
            }
		}

        logger.exit( "getAccountInfo", accountType );
		return response;
	}

	public static boolean getClientCertForeground(Activity activity, int requestCode) {
        logger.exit("getClientCertForeground");

        ensureSdkInitialized(activity);
		
		return false;
	}

	/**
	 * Null when no SDK instance exists; otherwise the value is the client-properties lookup for
	 * key.
	 */
	public static String getClientPropertyValueForKey(String key) {

		String value = null;

		if ( ensureSdkInitialized(null) ) {
			value = mamSdk.getClientProperties().get(key);
		}

        logger.exit("getClientPropertyValueForKey", key, value);

		return value;
	}
	
	/**
	 * Null for every client type except SECURE_HUB, and null when no SDK instance exists.
	 */
	public static Cursor getDataSAMLTokenXMLImpl(Context context, String samlUrl) {
		
		Cursor response = null;
		if ( ensureSdkInitialized(context) ) {

			MAMClientType clientType = mamSdk.getMamClientType();

            if ( clientType == MAMClientType.SECURE_HUB ) {
                response = DeviceInfo.getDataSAMLTokenXML(context, samlUrl);
            }
			else {
                 logger.critical( "API 'getShareFileConnectorBackground' is not supported by " + clientType );
				 response = null;
		 	 }
		}
        logger.exit("getDataSAMLTokenXMLImpl", response);
		return response;
	}

	public static Cursor getEncryptionKey(Context context) {

		// Returns null if no SDK instance can be obtained.
		if ( !ensureSdkInitialized(context) ) { return null; }
		MAMClientType clientType = mamSdk.getMamClientType();
        logger.critical("API 'getEncryptionKey' is not supported by " + clientType);
		return null;
	}

	public static HashMap<String, String> getFeatureFlags(Context context) {
		
		HashMap<String, String> featureFlags = null;
		

        logger.exit("getFeatureFlags, return = " + featureFlags);
		ensureSdkInitialized(context);

		return featureFlags;
	}

	/**
	 * Unlike the other getters, this one does not call ensureSdkInitialized; the id comes straight
	 * from DeviceIdentifier.
	 */
	public static String getGeneratedCustomerId() {

		String customerId = DeviceIdentifier.getCustomerId();

        logger.exit("getGeneratedCustomerId", customerId);
		return customerId;
	}
	
	/**
	 * The result of the init attempt is ignored, and the device id is read from DeviceIdentifier
	 * either way.
	 */
	public static String getGeneratedDeviceId(Context context) {

		ensureSdkInitialized(context);

		String deviceId = DeviceIdentifier.getDeviceId(context);

		logger.exit("getGeneratedDeviceId", deviceId);
		return deviceId;
	}

	/**
	 * Other client types get an empty cursor with the PoliciesXML column, so they see zero rows
	 * rather than null; null means no SDK instance.
	 */
	public static Cursor getMDMPoliciesXML(Context context){
		
		Cursor response = null;
		if ( ensureSdkInitialized(context) ) {
			
			if ( mamSdk.getMamClientType() == MAMClientType.SECURE_HUB ) {
				 
				 response = DeviceInfo.getMDMPoliciesXML(context);
			 }
			 else {
				  logger.critical( "API 'getMDMPoliciesXML' is not supported by " + mamSdk.getMamClientType() );
				  response = new MatrixCursor(new String[]{COLUMN_POLICIES_XML});
			 }
		}

        logger.exit("getMDMPoliciesXML", response);
		return response;
	}

	/**
	 * Maps the client type to a numeric agent code: SECURE_HUB gives 2, the next listed type gives
	 * 3, MAM_SERVICES gives 4, and every other type, or a missing SDK, gives 0.
	 */
	public static int getManagingAgent() {

        int agent = 0;
        if ( !ensureSdkInitialized(null) ) { return agent; }

		MAMClientType clientType = mamSdk.getMamClientType();

        switch ( clientType ) {
            case SECURE_HUB:
                agent = 2;
                break;
            case INTUNE:
                agent = 3;
                break;
            case MAM_SERVICES:
                agent = 4;
                break;
            default:
                agent = 0;
                break;
        }

		logger.exit("getManagingAgent", agent);
		return agent;
	}
	
	public static Cursor getPinnedPublicKeys(Context context, String nonTunneledHostname) {

        logger.enter("getPinnedPublicKeys");

        Cursor response = null;
        if ( ensureSdkInitialized(context) ) {
            if ( mamSdk.getMamClientType() == MAMClientType.SECURE_HUB ) {
                response = DeviceInfo.getPinnedPublicKeys(context, nonTunneledHostname);
            }
            else {
                logger.critical( "API 'getPinnedPublicKeys' is not supported by " + mamSdk.getMamClientType() );
                // Zero rows, so no pinned keys are reported for client types other than
                // SECURE_HUB.
                response = new MatrixCursor(new String[]{COLUMN_KEY, COLUMN_HOST});
            }
        }

        logger.exit("getPinnedPublicKeys", response);
        return response;
	}

	/**
	 * Null when no SDK instance exists; the map comes from the SDK's own Policies object, not from
	 * ConfigAPI as in getPoliciesXML.
	 */
	public static HashMap<String, String> getPoliciesHashMap() {

		if ( !ensureSdkInitialized(null) ) { return null; }

		HashMap<String, String> policies = mamSdk.getPolicies().getPoliciesHashMap();

		logger.exit("getPoliciesHashMap", policies);

		return policies;
	}

	public static String getPoliciesXML() {

		String policiesXml = null;

		logger.enter("getPoliciesXML");

		if ( !ensureSdkInitialized(null) ) {
			return policiesXml;
		}

		// The raw bytes are decoded with the platform default charset; a null or empty array
		// leaves the result null.
		byte[] rc = ConfigAPI.getInstance().getPolicies(MamSdk.getAppContext()).getPoliciesXml();
		if ( rc != null && rc.length > 0 ) {
			policiesXml = new String(rc);
		}

		logger.exit("getPoliciesXML", policiesXml);
		return policiesXml;
	}

	/**
	 * The init result is ignored here: policies come from ConfigAPI for the given context, and a
	 * null Policies object yields null.
	 */
	public static String getPolicyValue(Context context, String key) {

        logger.enter("getPolicyValue", key);

		String value = null;

		ensureSdkInitialized(context);

		Policies policies = ConfigAPI.getInstance().getPolicies(context);
		if ( policies != null ) {
			value = policies.getPolicyValue(key);
		}

		logger.exit("getPolicyValue", key, value);

		return value;

	}

	/**
	 * Null for client types other than SECURE_HUB and when no SDK instance exists.
	 */
	public static Bundle getShareFileConnectorBackground(Context context) {

        Bundle result = null;
		if ( ensureSdkInitialized(context) ) {

			MAMClientType clientType = mamSdk.getMamClientType();

            if ( clientType == MAMClientType.SECURE_HUB ) {
                result = DeviceInfo.getShareFileConnectorBackground(context);
            }
			else {
                logger.critical( "API 'getShareFileConnectorBackground' is not supported by " + clientType );
                result = null;
            }
		}

        logger.exit("getSharefileConnectorBackground", result);
		return result;
	}

	public static boolean getShareFileConnectorForeground(Activity activity, int requestCode){
		boolean result = false;
		if ( ensureSdkInitialized(activity) ) {
			MAMClientType clientType = mamSdk.getMamClientType();
            if ( clientType == MAMClientType.SECURE_HUB ) {
                result = DeviceInfo.getShareFileConnectorForeground(activity, requestCode);
            }
			else {
                logger.critical("API 'getShareFileConnectorForeground' is not supported by " + clientType);
                result = false;
            }
		}
        logger.exit("getShareFileConnectorForeground", result);

		return result;
	}

	/**
	 * Blocks the calling thread until refreshSTATicket reports success or failure, so it must not
	 * run on a thread that the callback needs; on failure the result stays null.
	 */
	public static String getStaTicketBackground(Context context) {
		
		String response = null;
        logger.enter("getStaTicketBackground");

		if ( ensureSdkInitialized(context) ) {
			
			// A new ConditionVariable starts closed; either callback opens it and releases the
			// block() call below.
			final ConditionVariable ready = new ConditionVariable();
			// A one-element array lets the anonymous callback hand the ticket back, because
			// captured locals must be effectively final.
			final String[] ticket = new String[1];
						
			mamSdk.refreshSTATicket(context, null, new MamSdkCallback(){			
				@Override
				public void onSuccess(MamSdkResults result) {
					logger.info("Refresh STA Ticket Successful!");
					ticket[0] = result.staTicket;
					ready.open();
				}		
				@Override
				public void onFailure(MamSdkResults result) {
					logger.error("Refresh STA Ticket Failed!");
					ready.open();
				}						 
			});
			
			// Waits with no timeout; if neither callback runs, this call does not return.
			ready.block();
			
			// Reads this call's own result rather than the static field.
			response = ticket[0];
			
			// Logs only whether the SDK's stored ticket is empty, never the ticket itself.
			logger.info("STA ticket:" + (TextUtils.isEmpty(mamSdk.getSTATicket()) ? "null" : "..."));
		}

        logger.exit("getStaTicketBackground");
		return response;
	}

	/**
	 * The result is whatever startSTATicketActivityForResult reports, or false when no SDK
	 * instance exists.
	 */
	public static boolean getStaTicketForeground(Activity activity, int requestCode) {

		logger.enter("getStaTicketForeground");

		boolean result = false;

		if ( ensureSdkInitialized(activity) ) {

		 	result = mamSdk.startSTATicketActivityForResult(activity, requestCode);
		 }

		logger.exit("getStaTicketForeground");

		return result;
	 }

	public static Cursor getUEVaultStatus(Context context) {
		
		Cursor response = null;
		if ( ensureSdkInitialized(context) ) {
			
			if ( mamSdk.getMamClientType() == MAMClientType.SECURE_HUB ) {
				 response = DeviceInfo.getVaultStatus(context);
			}
			else {
				MatrixCursor cursor = new MatrixCursor( new String[]{COLUMN_VAULT_STATUS} );
				// Clients other than SECURE_HUB always report vault status 2.
				cursor.addRow( new Object[]{ 2 } );
				response = cursor;
			}
		}

        logger.exit("getUEVaultStatus");
		return response;
	}

    public static Pair<String, String> getUserAgent() {
        return userAgent;
    }
	
	public static String getUserName(Context context) {

		String userName = null;
		if ( ensureSdkInitialized(context) ) {
			userName = mamSdk.getUserName(context);
		}

		logger.exit("getUserName", userName);
		return userName;
	}
	
	/**
	 * Reads the SUPPORT_EMAIL client property; the result is null without an SDK instance.
	 */
	public static String getXMSupportEmailAddress() {

		String address = getClientPropertyValueForKey("SUPPORT_EMAIL");

		logger.exit("getXMSupportEmailAddress", address);
		return address;
	}
	
	public static boolean hasRequiredKeys() {

		boolean keys = true;

		logger.exit("hasRequiredKeys, return = " + keys);

		return keys;
	}

	/**
	 * True only when the client is SECURE_HUB and DeviceInfo reports an app certificate; the
	 * second argument is fixed to false.
	 */
	public static boolean isAppCertAvailable(Context context) {
		boolean avail = false;

		if ( ensureSdkInitialized(context) ) {
            MAMClientType clientType = mamSdk.getMamClientType();

            if ( clientType == MAMClientType.SECURE_HUB) {
                avail = DeviceInfo.isAppCertAvailable(context, false);
            }
            else {
                logger.critical( "API 'clearCertCache' is not supported by " + clientType );
            }
        }

        logger.exit("isAppCertAvailable", avail);
		return avail;
	}
	
	public static Cursor isCertPinningRequired(Context context) {
        logger.enter("isCertPinningRequired");

        Cursor response = null;
        if ( ensureSdkInitialized(context) ) {

            if ( mamSdk.getMamClientType() == MAMClientType.SECURE_HUB ) {
                response = DeviceInfo.isCertPinningRequired(context);
                // moveToFirst also leaves a usable DeviceInfo cursor on its first row; an empty
                // cursor, or one without the pinningRequired column, is replaced by a one-row
                // default of the string "false".
                if ( !response.moveToFirst() || response.getColumnIndex(COLUMN_PINNING_REQUIRED) < 0 ) {
                    logger.info("Cert pinning requirement not found in " + mamSdk.getMamClientType() + ". Setting requirement to false.");

                    String[] columns = new String[]{COLUMN_PINNING_REQUIRED};
                    MatrixCursor cursor = new MatrixCursor(columns);
                    cursor.addRow(new Object[]{"false"});
                    response = cursor;
                }
            }
            else {
                logger.warning( "API 'isCertPinningRequired' is not supported by " + mamSdk.getMamClientType() + ". Setting requirement to false.");

                // Other client types get the same string default, so callers always find a
                // pinningRequired value when an SDK instance exists.
                String[] columns = new String[]{COLUMN_PINNING_REQUIRED};
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{"false"});
                response = cursor;
        	 }
        }

        logger.exit("isCertPinningRequired", response);
        return response;
	}


    public static boolean isCryptoSupported() {
        logger.exit("isCryptoSupported, return = " + true);

        return true;
    }

    public static boolean isEncryptionSupported() {
        logger.exit("isEncryptionSupported, return = " + true);

        return true;
    }

	/**
	 * False also when no SDK instance exists.
	 */
	public static boolean isManaged() {
		boolean isManaged = false;
		if ( ensureSdkInitialized(null) ) {
            isManaged = mamSdk.isManaged();
        }

        logger.exit("isManaged", isManaged);

		return isManaged;
	}
	
	/**
	 * Checks mamSdk directly instead of calling ensureSdkInitialized, so it never creates the SDK
	 * and returns false until one exists.
	 */
	public static boolean isSBEnabled() {

        boolean isEnabled = false;

        logger.enter("isSBEnabled");

        if ( mamSdk != null ) {

            // Only the exact string "true" counts; a missing policy reads as false.
            boolean sdkModeControl = "true".equals( getPolicyValue(MamSdk.getAppContext(), "SDKModeControl"));

            String policyName = "MamSdkMvpnNetworkAccess";

            // A wrapped app without SDKModeControl reads MvpnNetworkAccess; every other case reads
            // MamSdkMvpnNetworkAccess. For example, a wrapped app with SDKModeControl set to
            // "true" still reads MamSdkMvpnNetworkAccess.
            if ( isWrapped() && !sdkModeControl ) {
                policyName = "MvpnNetworkAccess";
            }

            String policyValue = getPolicyValue(MamSdk.getAppContext(), policyName);

            // Enabled only for the exact value MvpnNetworkAccessTunneledWebSSO; any other value,
            // or null, gives false.
            isEnabled = ("MvpnNetworkAccessTunneledWebSSO".equals(policyValue));
        }

        logger.exit("isSBEnabled", isEnabled);
        return isEnabled;
	}

	public static boolean isSecureBrowseEnabled(Context context, String nonTunnelledHost) {

        logger.enter("isSecureBrowseEnabled", nonTunnelledHost);

        ensureSdkInitialized(context);

        boolean isEnabled = false;

        // The reflective Helper check runs only when secure browse is enabled; otherwise the host
        // is reported as not tunneled.
        if ( isSBEnabled() ) {
            isEnabled = isHostnameTunneled(context, nonTunnelledHost);
        }

        logger.exit("isSecureBrowseEnabled", isEnabled);

		return isEnabled;
    }
	
	/**
	 * Package-private. It resolves Helper.willHostnameTunnel once and caches the Method, then
	 * returns that method's Boolean result, or false when the lookup or the invocation throws.
	 */
	static boolean isHostnameTunneled(Context context, String nonTunneledHostname) {
	
		 ensureSdkInitialized(context);
		 
         if ( hostnameTunnelMethod == null ) {
             try {
                 // Reading the proxy field makes sure the Helper class is loaded
                 Object proxyServer = Helper.proxyServer;
                 // getMethod finds only public methods with the (Context, String) signature, and
                 // invoke below passes null as the target, so the method must be static.
                 hostnameTunnelMethod = Helper.class.getMethod("willHostnameTunnel", Context.class, String.class);
             }
             catch (NoSuchMethodException e) {
                  logger.error("Failed to find willHostnameTunnel method from SDK.");
             }
         }
	 
		 if (hostnameTunnelMethod != null ) {
             try {
                 return (Boolean)hostnameTunnelMethod.invoke(null, context, nonTunneledHostname);
             }
             catch(IllegalAccessException e) {
                 logger.error("No permission to invoke willHostnameTunnel method from SDK.");
             }
             catch (InvocationTargetException e) {
                 logger.error("Failed to invoke willHostnameTunnel method from SDK.");
             }
         }

		 return false;
	}

	public static boolean isSessionValid(Context context) {

		boolean valid = false;

		logger.exit("isSessionValid, return = " + valid);

		ensureSdkInitialized(context);

		return valid;
	}

	/**
	 * Detects wrapping by probing for the managed-application class by name; the probe runs again
	 * on every call.
	 */
	public static boolean isWrapped() {

		boolean wrapped = isClassPresent("com.pelvaro.MAM.Android.ManagedApp.CtxManagedApplication");

		logger.exit("isWrapped", wrapped);
		return wrapped;
	}

	public static boolean isXMMDMOnly() {

		boolean mdm = false;
		// mamSdk is read into a local once, so the null check and the client-type call see the
		// same instance; no SDK is created here.
		MamSdk sdk = mamSdk;
		if ( sdk != null && sdk.getMamClientType() == MAMClientType.SECURE_HUB ) {
			mdm = DeviceInfo.isMdmOnly();
		}

		logger.exit("isXMMDMOnly", mdm);

		return mdm;
	}

	/**
	 * algorithm is passed to CryptoAPI as is; an empty array means no SDK instance or a
	 * CryptoException.
	 */
	public static byte[] performHash(int algorithm, byte[] input) {

        if ( !ensureSdkInitialized(null) ) { return new byte[0]; }

        byte[] digest = new byte[0];
        try {
            digest = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoType.CITRIX_CRYPTO).performHash(algorithm, input);
        } catch (CryptoException e) {
            logger.critical("Failed to get perform hashing", e);
        }
        logger.exit("performHash", digest);
        return digest;
	}

    /**
     * Runs under dictionaryLock; null when no SDK instance exists.
     */
    public static Object readDictionary(Context context, String name) {
		logger.enter("readDictionary", name);
		
		Object dictValues = null;
		if ( ensureSdkInitialized(context) ) {			 
			synchronized ( dictionaryLock ) {
				dictValues = dictionary.readDictionary(context, name);
			}
		}
		logger.exit("readDictionary", name, dictValues);
		return dictValues;
	}

    /**
     * Returns without waiting for the refresh; its outcome is only logged by the callback.
     */
    public static void refreshPolicies(Context context) {

        logger.enter("refreshPolicies");

		if ( ensureSdkInitialized(context) ) {

			mamSdk.refreshPolicies(context,null, new MamSdkCallback() {
                @Override
                public void onSuccess(MamSdkResults result) {
                    logger.info("Successful policy refresh");
                }

                @Override
                public void onFailure(MamSdkResults result) {
                    logger.info("Failed policy refresh", result.mamSdkException);
                }
            });
        }
    }
	
	public static boolean saveDictionary(Context context, Object newValues) {
        logger.enter("saveDictionary");

        boolean result = false;
        if ( ensureSdkInitialized(context)) {
            synchronized (dictionaryLock) {
                result = dictionary.saveDictionary(context, newValues);
            }
        }

        logger.exit("saveDictionary", result);
        return result;
	}
	
	public static boolean saveDictionary(Context context, String name, Bundle newValues) {
		return false;
	}
	
	/**
	 * Lets the host supply the instance ahead of time, so later calls with a null Context can
	 * succeed; passing null clears it, and the next call with a Context creates a new one.
	 */
	public static void setMamSdk(MamSdk mamSdkInstance) {
		mamSdk = mamSdkInstance;
	}

	/**
	 * The init result is not checked; xml is parsed into the Policies object that ConfigAPI
	 * returns, and that object is written back with putPolicies.
	 */
	public static void setPolicies(Context context, String xml) {

		 ensureSdkInitialized(context);

		 Policies policies = ConfigAPI.getInstance().getPolicies(context);
		 
		 policies.parse(xml);
		 
		 boolean result = ConfigAPI.getInstance().putPolicies(context, policies);
		 
		 logger.exit("setPolicies", result);
	}

	public static void setPolicy(String key, String value) {

        if ( !ensureSdkInitialized(null) ) { return; }

		Policies policies = ConfigAPI.getInstance().getPolicies(MamSdk.getAppContext());

        // Names in securePolicyNames are rejected with MAMServicesException before any value is
        // set; other keys are set on the current Policies and written back. With no SDK instance
        // the method returns silently.
        if ( securePolicyNames.contains(key)) {
            logger.exit(key + " is a secure policy. Cannot set value");
			throw new MAMServicesException("Cannot set value for secure policy: " + key);
		}

		policies.setPolicyValue(key,value);

		boolean result = ConfigAPI.getInstance().putPolicies(MamSdk.getAppContext(), policies);

		logger.exit("setPolicy", result);
	}

    /**
     * Guards every access to dictionary, so dictionary calls run one at a time.
     */
    private static final Object dictionaryLock = new Object();
    /**
     * Backing store for all the dictionary methods, created when the class loads.
     */
    private static IMdxDictionary dictionary = new SdkDictionaryImpl();
    /**
     * Appends changeMessenger to the list for keyName, creating the list on first use. Duplicates
     * are kept, so a Messenger registered twice gets each update twice. A null messenger or a null
     * or empty key returns false.
     */
    public static boolean setPolicyChangeMessenger(String keyName, Messenger changeMessenger) {
		
		boolean registered = false;
		if ( changeMessenger != null && keyName != null && keyName.length() > 0 ) {
			// Register for notification callback
			synchronized(policyMessengers) {
				 List<Messenger> registeredPolicy = policyMessengers.get(keyName);
				 if ( registeredPolicy == null ) {
					 registeredPolicy = new ArrayList<Messenger>(); 
				 }			
				 registeredPolicy.add(changeMessenger);
				 policyMessengers.put(keyName, registeredPolicy);					
				 registered = true;
			}
		}
		
		logger.exit("setPolicyChangeMessenger", keyName, registered);
		return registered;
	}
	
	public static boolean setUserAgent(String key, String agent) {
        logger.enter("setUserAgent", key, agent);

        // Rejects null agents and any agent containing a single quote, double quote, angle bracket
        // or ampersand; the key is not checked. For example, "App/1.0" is stored, while "A<b>"
        // returns false and keeps the previous pair.
        if (agent == null || unsafeCharPattern.matcher(agent).find()) {
            //Ignore request to set an illegal user agent
            logger.error("Attempting to set null or illegal User Agent");
            return false;
        } else {
            userAgent = new Pair<String, String>(key, agent);
            return true;
        }
	}

    private static Pattern unsafeCharPattern = Pattern.compile("['\"<>&]");

    /**
     * Runs under dictionaryLock; false when no SDK instance exists.
     */
    public static boolean startNotifyDictionary(Context context, String name, Messenger changeMessenger) {
		
		logger.enter("startNotifyDictionary", name);
		boolean result = false;
		
		if ( ensureSdkInitialized(context) ) {					 
			synchronized ( dictionaryLock ) {
				// Returns the notifier's own result.
				result = dictionary.startNotifyDictionary(context, name, changeMessenger);
			}
		}


		logger.exit("startNotifyDictionary", name, result);

		return result;
	}

	public static boolean startOnlineActivity(Activity activity){

		logger.exit("startOnlineActivity");

		boolean activityStarted = false;

		ensureSdkInitialized(activity);

		return activityStarted;
	}

	/**
	 * Runs under dictionaryLock; false when no SDK instance exists.
	 */
	public static boolean stopNotifyDictionary(Context context, String name) {

        logger.enter("stopNotifyDictionary", name);

		boolean result = false;
		
		if ( ensureSdkInitialized(context)) {
			synchronized ( dictionaryLock ) {
				result = dictionary.stopNotifyDictionary(context, name);
			}
		}
		
		logger.exit("stopNotifyDictionary", name, result);
		
		return result;
	}

	/**
	 * Paths containing "/initial/" send a full snapshot to every registered name; any other path
	 * carries a single named change.
	 */
	public static void translatePolicyEvent(Uri path, Bundle policyChange) {
		if (path.getPath().contains("/initial/")) {
			notifyAllPolicies(policyChange);
		}
		else {
			notifyPolicyChange(policyChange);			
		}
	}

	public static void waitForSecureBrowse(Throwable throwable) {
		logger.exit("waitForSecureBrowse");
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance. With a null
	 * Context and no instance it logs and returns false; it never clears an existing instance.
	 */
	protected static synchronized boolean ensureSdkInitialized(Context context) {
		
		if ( mamSdk == null ) { 
			if ( context != null ) {
                // The new Throwable puts the caller's stack in the log without being thrown.
                logger.info("Initializing MamSdk on behalf of the application", new Throwable());
	
				// initialize runs before getInstance, and both use the same context.
				MamSdk.initialize(context);
				
				mamSdk = MamSdk.getInstance(context, null);				
			}
			else {
				logger.critical("SDK instance does not exist prior to making API call.  Missing invoke to 'getInstance'");
			}
		}
	
		return mamSdk != null;
	}

	/**
	 * Class.forName also initializes the class when it is found; a ClassNotFoundException maps to
	 * false.
	 */
	protected static boolean isClassPresent(String name) {
		boolean found = false;

		try {
			Class.forName(name);
			found = true;
		}
		catch (ClassNotFoundException e) {
			found = false;
		}

		return found;
	}
	
    /**
     * Registered listeners keyed by policy name; the map also serves as the lock for every read
     * and write of it.
     */
    private final static Map<String, List<Messenger>> policyMessengers = new HashMap<String, List<Messenger>>();

	/**
	 * Sends each registered name its value from the "newValue" bundle, with oldValue null; a
	 * registered name absent from that bundle gets a null newValue, and unregistered policies are
	 * skipped.
	 */
	private static void notifyAllPolicies(Bundle newPolicies) {

		 Bundle policies = newPolicies.getBundle("newValue");
		 synchronized (policyMessengers) {
			 for ( String name : policyMessengers.keySet() ) {				 
    			 Bundle update = new Bundle();
    			 update.putString("policyName", name);
    			 update.putString("oldValue", null);
    			 update.putString("newValue", policies.getString(name));
    			 sendPolicyMessage(name, update);
    		 }
		 }
	}

	private static void notifyPolicyChange(Bundle change) {
		// The incoming event uses the key "name", while outgoing updates use "policyName"; old and
		// new values are copied as strings.
		String policyName = change.getString("name"); 
		Bundle update = new Bundle();
		update.putString("policyName", policyName);
		update.putString("oldValue", change.getString("oldValue"));
		update.putString("newValue", change.getString("newValue"));
		synchronized (policyMessengers) {
    		sendPolicyMessage(policyName, update);
		}
	}

	/**
	 * The caller must hold the policyMessengers lock. Each Messenger gets its own Message, because
	 * one Message cannot be queued twice; all carry what 0 and the same update bundle. A failed
	 * send is logged and the loop moves on to the next listener.
	 */
	private static void sendPolicyMessage(String policyName, Bundle update) {
		List<Messenger> policyListeners = policyMessengers.get(policyName);
		
		if (policyListeners != null ) {
    		for (Messenger changeMessenger : policyListeners ) {

    			Message message = Message.obtain();
    			message.what = 0;
    			message.setData(update);

    			try {
    				changeMessenger.send(message);
    			} 
    			catch (Exception e) {
                    logger.warning("Exception trying to send policy change notification for " + policyName);
    			}
    		}
		}
	}

}
