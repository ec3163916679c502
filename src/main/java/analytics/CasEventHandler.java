/*
 * Turns client actions (logon, enrolment, ICA download, post launch, telemetry launch, user
 * response) into stored analytics events. Each static sender builds a payload with the
 * PayloadFormationHelper singleton, stamps the current time and hands the row to a new
 * CasEventWriter. Three senders are gated by a feature flag, and five resolve a store id through
 * getReadyStoreId and drop the event when it returns null. Every sender catches any exception and
 * only logs it, so callers never see a failure.
 */
package analytics;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.common.uihdx.constants.Constants;

import app.featureflag.FeatureFlags;

public class CasEventHandler {

    /**
     * Gated only by the analytics feature flag; no store readiness check is made, and the device
     * id, not a store name, goes into the writer's store id column.
     */
    public static void sendAccountLogon(String storeUrl, String deviceId) {
        try {
            if (FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_analytics_ws, storeUrl) == BoolPresets.ENABLED) {
                final PayloadFormationHelper cas = PayloadFormationHelper.getInstance();
                CasEventWriter writer = new CasEventWriter();
                String timestamp = AndroidUtil.getCurrentTimestamp();
                Constants.CasEvents eventType = Constants.CasEvents.ACCOUNTS_LOGON;
                String payload = cas.getEventPayload(eventType);
                writer.insertEvent(deviceId, timestamp, eventType, payload);
            }
        } catch (Exception ex) {
            String error = "Exception while generating the Account.Logon event " + ex.toString();
            AppLog.error(CasEventHandler, error);
        }
    }

    /**
     * Needs both the analytics flag and a ready store; here the device id goes into the payload
     * and the store's friendly name into the store id column.
     */
    public static void sendDeviceEnrolment(String storeUrl, String deviceId) {
        try {
            if (FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_analytics_ws, storeUrl) == BoolPresets.ENABLED) {
                String srid = getReadyStoreId(storeUrl);
                // A store without a CAS service URI ends the call silently, before any payload is
                // built.
                if (srid == null) {
                    return;
                }
                final PayloadFormationHelper cas = PayloadFormationHelper.getInstance();
                CasEventWriter writer = new CasEventWriter();
                String timestamp = AndroidUtil.getCurrentTimestamp();
                String token = cas.buildEnrolmentPayload(deviceId);
                Constants.CasEvents eventType = Constants.CasEvents.DEVICE_ENROLMENT;
                writer.insertEvent(srid, timestamp, eventType, token);
            }
        } catch (Exception ex) {
            String error = "Exception while generating the Device.Enrolment event " + ex.toString();
            AppLog.error(CasEventHandler, error);
        }
    }

    /**
     * build icadownload payload
     */
    public static void sendIcaDownload(String storeUrl, IcaDownloadInfo launchResultInfo) {
        try {
            String srid = getReadyStoreId(storeUrl);
            // No feature flag gates this event, and a missing store id or info object is logged as
            // an error, unlike the silent returns in the other senders.
            if (srid == null || launchResultInfo == null) {
                AppLog.error(CasEventHandler, "srid is null or launchResultInfo is null");
                return;
            }
            final PayloadFormationHelper cas = PayloadFormationHelper.getInstance();
            CasEventWriter writer = new CasEventWriter();
            String timestamp = AndroidUtil.getCurrentTimestamp();
            String payload = cas.buildIcaDownloadPayload(launchResultInfo);
            Constants.CasEvents eventType = Constants.CasEvents.SESSION_ICA_FILE_DOWNLOAD;
            writer.insertEvent(srid, timestamp, eventType, payload);
        } catch (Exception ex) {
            String error = "Exception while generating the ICA download event " + ex.toString();
            AppLog.error(CasEventHandler, error);
        }
    }

    /**
     * build postlaunch payload
     */
    public static void sendPostLaunch(String storeUrl, Constants.CasEvents eventType,
                                      String manifestUrl, String resourceId,
                                      String launchUrl) {
        try {
            // Uses the session launch flag rather than the analytics flag, and writes whatever
            // event type the caller passes instead of a fixed one.
            if (FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_9091_SessionLaunchEvent, storeUrl) == BoolPresets.ENABLED) {
                String srid = getReadyStoreId(storeUrl);
                if (srid == null) {
                    return;
                }
                final PayloadFormationHelper cas = PayloadFormationHelper.getInstance();
                CasEventWriter writer = new CasEventWriter();
                String timestamp = AndroidUtil.getCurrentTimestamp();
                // The three URL and id strings are passed through unchanged; their validation, if
                // any, is up to buildSessionManagerPayload.
                String payload = cas.buildSessionManagerPayload(manifestUrl, resourceId, launchUrl);
                writer.insertEvent(srid, timestamp, eventType, payload);
            }
        } catch (Exception ex) {
            String error = "Exception while generating the Post Launch event " + ex.toString();
            AppLog.error(CasEventHandler, error);
        }
    }

    /**
     * build Telemetrylaunch payload
     */
    public static void sendTelemetryLaunch(String storeUrl, AppLaunchEvent launchResultInfo) {
        try {
            // No feature flag gates this event; only a ready store is required, and
            // launchResultInfo is passed on without a null check.
            String srid = getReadyStoreId(storeUrl);
            if (srid == null) {
                return;
            }
            CasEventWriter writer = new CasEventWriter();
            String timestamp = AndroidUtil.getCurrentTimestamp();
            final PayloadFormationHelper cas = PayloadFormationHelper.getInstance();
            String payload = cas.buildAppLaunchPayload(launchResultInfo);
            Constants.CasEvents eventType = Constants.CasEvents.SESSION_TELEMETRY_LAUNCH;
            writer.insertEvent(srid, timestamp, eventType, payload);
        } catch (Exception ex) {
            String error = "Exception while generating the Telemetry launch event " + ex.toString();
            AppLog.error(CasEventHandler, error);
        }
    }

    /**
     * build AppResponsePayload
     */
    public static void sendUserResponse(String storeUrl, ResponseEvent responseResultInfo) {
        try {
            // Same flow as sendTelemetryLaunch, with the response payload and the fixed
            // USER_RESPONSE type.
            String srid = getReadyStoreId(storeUrl);
            if (srid == null) {
                return;
            }
            CasEventWriter writer = new CasEventWriter();
            String timestamp = AndroidUtil.getCurrentTimestamp();
            final PayloadFormationHelper cas = PayloadFormationHelper.getInstance();
            String payload = cas.buildResponsePayload(responseResultInfo);
            Constants.CasEvents eventType = Constants.CasEvents.USER_RESPONSE;
            writer.insertEvent(srid, timestamp, eventType, payload);
        } catch (Exception ex) {
            String error = "Exception while generating the User Response event " + ex.toString();
            AppLog.error(CasEventHandler, error);
        }
    }

    /**
     * Returns the store's friendly name only when the repository has a record for storeUrl and
     * that store reports a CAS service URI; otherwise it returns null. The store is cast to
     * StoreFrontStore, so a store of another type throws ClassCastException, which the catch block
     * of each calling sender logs.
     */
    static String getReadyStoreId(String storeUrl) {
        String readyStoreId = null;
        IStoreRepository.StoreInput storeRecord = DependencyFactory.createStoreRepository().getStoreInput(storeUrl);
        if (storeRecord != null && storeRecord.getStore() != null) {
            if (((StoreFrontStore) storeRecord.getStore()).hasCasServiceUri()) {
                readyStoreId = storeRecord.getStore().getFriendlyName();
            }
        }
        return readyStoreId;
    }

    private static final String CasEventHandler = "CasEventHandler";

}
