/*
 * Turns session lifecycle callbacks into analytics events and writes each one as a timestamped row
 * keyed by a store id through CasEventStore.insertCasEvent. The store id comes from resolveSrid,
 * which prefers the fixed id set up by setEventHubInfo over the caller's session key. Per-session
 * details arrive in pieces through setSessionDetails and setSessionGuid and are merged into the
 * static sessionDetails map under the session-sharing key. Once an entry is complete,
 * refreshSession sends the logon, starts periodic network reports on the shared scheduler and, for
 * app sessions, sends an app start. sendSessionEnd stops the scheduler, closes pending app starts
 * and drops the entry.
 */
package app.cas.events;

import android.content.Context;

import com.pelvaro.common.uihdx.constants.Constants;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import app.featureflag.FeatureFlagManager;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import app.logging2.Logger2;
import sessionservice.SessionManager;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Reached through getInstance. The session map, the CAS flag, the app flag and the pending app
 * list are static, so every instance shares them; only the scheduler belongs to the instance.
 */
public class CasEventHandler {

    /**
     * A single thread runs every periodic report one after another. The field is not final because
     * schedulePeriodicNetworkInfo replaces it with a new executor once it has been shut down.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();


    /**
     * With the minutes unit passed in refreshSession, the first network report runs at once and
     * the next ones follow every 2 minutes.
     */
    private final Integer initialDelay = 0;
    private final Integer period = 2;

    /**
     * Maps each session-sharing key to a JSON object that can hold srid, session-serverName,
     * session-domain, session-userName, sessionGuid and appName.
     */
    private static JSONObject sessionDetails = new JSONObject();
    /**
     * Set to true only by setEventHubInfo. While it is true, resolveSrid returns "ica_srid" for
     * every event.
     */
    private static boolean casEnabled = false;

    /**
     * Runs on the scheduler thread once per period for one session.
     */
    private void runPeriodicNetworkInfo(String srid, Context context, String sessionGuid) {
        this.sendPeriodicNetworkInfo(srid, context, sessionGuid);
    }

    /**
     * Acts only when the entry holds all five required keys, so whichever of setSessionDetails and
     * setSessionGuid completes the entry triggers it. An incomplete entry does nothing. Every call
     * made on a complete entry sends another logon and adds another periodic task.
     */
    private void refreshSession(String sessionKey, Context context) {
        try {
            // Throws JSONException when there is no entry for the key; the catch below only logs
            // it.
            JSONObject sessionDetailBySessionKey = sessionDetails.getJSONObject(sessionKey);
            if (sessionDetailBySessionKey.has("srid") &&
                    sessionDetailBySessionKey.has("session-serverName") &&
                    sessionDetailBySessionKey.has("session-domain") &&
                    sessionDetailBySessionKey.has("session-userName") &&
                    sessionDetailBySessionKey.has("sessionGuid")) {
                this.sendSessionLogon(
                        sessionDetailBySessionKey.getString("srid"),
                        context,
                        sessionDetailBySessionKey.getString("session-serverName"),
                        sessionDetailBySessionKey.getString("session-domain"),
                        sessionDetailBySessionKey.getString("session-userName"),
                        sessionDetailBySessionKey.getString("sessionGuid")
                );
                this.schedulePeriodicNetworkInfo(
                        sessionDetailBySessionKey.getString("srid"),
                        context,
                        sessionDetailBySessionKey.getString("sessionGuid"),
                        this.initialDelay,
                        this.period,
                        TimeUnit.MINUTES
                );
                //start app event at the same time as the initial NetworkInfo event occurs
                if (sessionIsApp) {
                    // sessionIsApp reflects the most recent sendSessionLaunch in any session. A
                    // missing appName makes getString throw after the logon and the scheduling
                    // have already happened, and that exception is only logged.
                    this.sendAppStart(
                            sessionDetailBySessionKey.getString("srid"),
                            context,
                            sessionDetailBySessionKey.getString("session-serverName"),
                            sessionDetailBySessionKey.getString("session-domain"),
                            sessionDetailBySessionKey.getString("session-userName"),
                            sessionDetailBySessionKey.getString("sessionGuid"),
                            sessionDetailBySessionKey.getString("appName")
                    );

                }
            }
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while calling setSessionDetails : " + e.toString());
        }
    }

    /**
     * Builds the logon payload and stores it under srid. Any failure is logged and goes no
     * further.
     */
    private void sendSessionLogon(String srid,
                                  Context context,
                                  String serverName,
                                  String domainName,
                                  String userName,
                                  String sessionGuid) {
        try {
            String timeStamp = HdxUtil.getIsoTimestamp();
            String payload = PayloadBuilder.buildSessionLogonPayload(serverName, domainName, userName, sessionGuid);
            CasEventStore.insertCasEvent(srid, context.getContentResolver(), timeStamp, Constants.CasEvents.SESSION_LOGON, payload);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating the Session.Logon event " + e.toString());
        }
    }

    /**
     * Reads six figures from the collector's static getters and turns each into a decimal string,
     * so 1500 becomes "1500". All of them are read before reset is called. A failure is caught
     * here, which keeps the fixed-rate task scheduled, because a task that throws gets no later
     * runs.
     */
    private void sendPeriodicNetworkInfo(String srid,
                                         Context context,
                                         String sessionGuid) {
        try {
            NetworkMetricsCollector metricsCollector = new NetworkMetricsCollector();

            String averageDownloadSpeed = Long.toString(NetworkMetricsCollector.getDownloadSpeedAverage());
            String maxDownloadSpeed = Long.toString(NetworkMetricsCollector.getDownloadSpeedMax());
            String averageUploadSpeed = Long.toString(NetworkMetricsCollector.getUploadSpeedAverage());
            String maxUploadSpeed = Long.toString(NetworkMetricsCollector.getUploadSpeedMax());
            String averageRtt = Long.toString(NetworkMetricsCollector.getRttAverage());
            String maxRtt = Long.toString(NetworkMetricsCollector.getRttMax());
            metricsCollector.reset();
            String payload = PayloadBuilder.buildNetworkInfoPayload(averageDownloadSpeed,
                    maxDownloadSpeed,
                    averageUploadSpeed,
                    maxUploadSpeed,
                    averageRtt,
                    maxRtt,
                    sessionGuid);
            String timeStamp = HdxUtil.getIsoTimestamp();
            CasEventStore.insertCasEvent(srid, context.getContentResolver(), timeStamp, Constants.CasEvents.NETWORK_INFO_PERIODIC, payload);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating Network.Info.Periodic event:" + e.toString());
        }
    }

    /**
     * Unlike the session events, this method takes its store id from the process monitor's service
     * record id instead of resolveSrid. The feature-flag lookup runs outside the try block, so an
     * exception there reaches the caller rather than being logged.
     */
    private void sendManagerEvent(Constants.CasEvents enumEvent, String subsystem, String componentName, String result, String asString) {
        Context appContext = SessionManager.getInstance().getContext();
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        String flagKey = appContext.getString(R.string.managerEventsFeatureKey);
        boolean isEnabled = featureFlagManager.isFeatureEnabled(flagKey, Boolean.TRUE);
        // When the flag is off, nothing is built or stored.
        if (!isEnabled)
            return;

        try {
            String timestamp = HdxUtil.getIsoTimestamp();
            String payload = PayloadBuilder.buildComponentPayload(subsystem, componentName, result, asString);

            String key = SessionManager.getInstance().getProcessMonitor().getServiceRecordId();
            // Without a service record id there is no row to key, so the event is dropped.
            if (key == null) {
                return;
            }
            CasEventStore.insertCasEvent(
                    key,
                    appContext.getContentResolver(),
                    timestamp,
                    enumEvent,
                    payload
            );
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating the Session.Launch event " + e.toString());
        }

    }

    /**
     * Holder idiom: SINGLETON is created when EventHandlerInstanceHolder is first initialised, on
     * the first getInstance call, and the JVM's class-initialisation locking keeps that to a
     * single instance.
     */
    public static CasEventHandler getInstance() {
        return EventHandlerInstanceHolder.SINGLETON;
    }

    private static class EventHandlerInstanceHolder {
        static final CasEventHandler SINGLETON = new CasEventHandler();
    }

    /**
     * Reads the event-hub settings from the property source. CAS is enabled, and the hub details
     * are stored under "ica_srid", only when endpoint, customer id and expiry are present and
     * sessionKey is null. In every other case nothing changes, and an earlier enablement stays in
     * force.
     */
    public static void setEventHubInfo(PropertySource propertySource, String sessionKey, Context context) {
        String endpoint = PropertySource.PropertyReader.getString(propertySource, "EventHubEndpoint", null);
        String token = PropertySource.PropertyReader.getString(propertySource, "EventHubToken001", null);
        String tokenPart2 = PropertySource.PropertyReader.getString(propertySource, "EventHubToken002", null);
        String tokenPart3 = PropertySource.PropertyReader.getString(propertySource, "EventHubToken003", null);
        // The token is split across three properties and rejoined in order; a missing part becomes
        // the text "null" in the result, so token is never null here.
        token = token + tokenPart2 + tokenPart3;
        String customerId = PropertySource.PropertyReader.getString(propertySource, "CustomerId", null);
        String expiry = PropertySource.PropertyReader.getString(propertySource, "EventHubTokenExpiry", null);
        String dsAuth = PropertySource.PropertyReader.getString(propertySource, "dsauth", null);
        if (endpoint != null && token != null
                && customerId != null && expiry != null
                && sessionKey == null) {
            casEnabled = true;
            CasEventStore.addEventHubInfo("ica_srid", endpoint, token, expiry,
                    customerId, dsAuth, context);
        }

    }

    /**
     * Written by sendSessionLaunch and read by refreshSession to decide whether an App.Start is
     * sent.
     */
    private static Boolean sessionIsApp = false;
    /**
     * Holds App.Start payload strings until sendAppEnd turns them into App.End rows and clears the
     * list.
     */
    private static ArrayList<String> pendingAppEvents = new ArrayList<>();

    // Event hub info from the ICA file takes precedence over the session key
    private String resolveSrid(String sessionKey, boolean useSessionKeyAsSrid ) {
        // Example: with CAS disabled, useSessionKeyAsSrid true and sessionKey "k1", the result is
        // "k1". With both disabled the result is null, and every caller then returns without
        // storing anything.
        String srid = null;
        if (casEnabled) {
            srid = "ica_srid";
        } else if (useSessionKeyAsSrid) {
            srid = sessionKey;
        }
        return srid;
    }

    public void sendSessionLaunch(boolean useSessionKeyAsSrid,
                                  String sessionKey,
                                  Context context,
                                  String type,
                                  String serverName,
                                  String farmName) {
        try {
            String timeStamp = HdxUtil.getIsoTimestamp();
            // A null type throws here and is logged, so no event is stored. sessionIsApp is set
            // before the srid check, so it changes even when no event is written.
            sessionIsApp = type.equals("app");
            String payload = PayloadBuilder.buildSessionLaunchPayload(type,
                    serverName, farmName);

            String srid = this.resolveSrid(sessionKey, useSessionKeyAsSrid);
            if (srid == null) {
                return;
            }
            CasEventStore.insertCasEvent(srid, context.getContentResolver(),
                    timeStamp, Constants.CasEvents.SESSION_LAUNCH, payload);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating the Session.Launch event " + e.toString());
        }
    }

    /**
     * Substitutes a derived error key when errorCode is null or empty. errorMessage must not be
     * null, because getMessage and the key lookup use it; a null value ends in the catch and no
     * event is stored.
     */
    public void sendSessionFailure(boolean useSessionKeyAsSrid,
                                   String sessionKey,
                                   Context context,
                                   String errorCode,
                                   Throwable errorMessage) {
        try {
            String srid = this.resolveSrid(sessionKey, useSessionKeyAsSrid);
            if (srid == null) {
                return;
            }
            errorCode = ((errorCode == null) || errorCode.equals("")) ?
                    SessionErrors.toErrorKey(errorMessage) : errorCode;
            String payload = PayloadBuilder.buildSessionFailurePayload(errorCode, errorMessage.getMessage());
            String timeStamp = HdxUtil.getIsoTimestamp();

            CasEventStore.insertCasEvent(srid, context.getContentResolver(), timeStamp, Constants.CasEvents.SESSION_FAILURE, payload);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating Session.Failure event : " + e.toString());
        }
    }

    /**
     * Needs the entry created by setSessionDetails and setSessionGuid. A missing entry or field
     * throws JSONException, which is logged, and no row is written.
     */
    public void sendFileDownload(boolean useSessionKeyAsSrid,
                                 String sessionKey,
                                 Context context,
                                 String sessionSharingKey,
                                 SessionInfo sessionInfo) {
        try {
            if (sessionSharingKey == null) {
                Logger2.error("CasEventHandler", "SessionSharing key, used to uniquely identify the Session, is null, hence not precceding with sending data to event hub");
                return;
            }

            String srid = this.resolveSrid(sessionKey, useSessionKeyAsSrid);
            if (srid == null) {
                return;
            }

            String timeStamp = HdxUtil.getIsoTimestamp();

            JSONObject sessionDetailBySessionKey = sessionDetails.getJSONObject(sessionSharingKey);
            String payload = PayloadBuilder.buildFileDownloadPayload(
                    sessionDetailBySessionKey.getString("session-serverName"),
                    sessionDetailBySessionKey.getString("session-domain"),
                    sessionDetailBySessionKey.getString("session-userName"),
                    sessionDetailBySessionKey.getString("sessionGuid"),
                    sessionInfo
            );
            CasEventStore.insertCasEvent(srid, context.getContentResolver(), timeStamp, Constants.CasEvents.FILE_DOWNLOAD, payload);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating the File.Download event : " + e.toString());
        }
    }

    public void sendSessionEnd(boolean useSessionKeyAsSrid, String sessionKey,
                               Context context, String sessionSharingKey,
                               String endTime) {
        try {
            if (sessionSharingKey == null) {
                Logger2.error("CasEventHandler", "SessionSharing key, used to uniquely identify the Session, is null, hence not precceding with sending data to event hub");
                return;
            }
            String srid = this.resolveSrid(sessionKey, useSessionKeyAsSrid);
            if (srid == null) {
                return;
            }
            // Shutting down the shared executor stops periodic reports for all sessions; later
            // scheduling starts a new executor.
            this.shutdownScheduler();
            // App.End rows are written before Session.End, and they use the same srid.
            this.sendAppEnd(srid, context);
            String timeStamp = HdxUtil.getIsoTimestamp();
            // The entry has to be read before the remove below, otherwise getJSONObject would
            // throw. Because the entry is removed before the insert, it is gone even if the insert
            // fails.
            JSONObject sessionDetailBySessionKey = sessionDetails.getJSONObject(sessionSharingKey);
            String payload = PayloadBuilder.buildSessionEndPayload(
                    sessionDetailBySessionKey.getString("session-serverName"),
                    sessionDetailBySessionKey.getString("session-domain"),
                    sessionDetailBySessionKey.getString("session-userName"),
                    sessionDetailBySessionKey.getString("sessionGuid"),
                    endTime
            );
            sessionDetails.remove(sessionSharingKey);
            CasEventStore.insertCasEvent(srid, context.getContentResolver(), timeStamp, Constants.CasEvents.SESSION_END, payload);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating the Session.End event " + e.toString());
        }

    }

    /**
     * Stores the srid and the three names for the session, merging them into any existing entry so
     * that a sessionGuid and appName set earlier are kept. A null sharing key or a null srid
     * returns without recording anything, so refreshSession never runs for that call.
     */
    public void setSessionDetails(boolean useSessionKeyAsSrid, String sessionSharingKey,
                                  Context context, String sessionKey,
                                  String serverName, String domainName, String userName) {
        try {
            if (sessionSharingKey == null) {
                return;
            }
            String srid = this.resolveSrid(sessionKey, useSessionKeyAsSrid);
            if (srid == null) {
                return;
            }
            JSONObject details = new JSONObject();
            details.put("srid", srid);
            details.put("session-serverName", serverName);
            details.put("session-domain", domainName);
            details.put("session-userName", userName);

            if (!sessionDetails.has(sessionSharingKey)) {
                sessionDetails.put(sessionSharingKey, new JSONObject());
            }
            JSONObject sessionDetailBySessionKey = sessionDetails.getJSONObject(sessionSharingKey);
            HdxUtil.mergeJsonObjects(sessionDetailBySessionKey, details);
            this.refreshSession(sessionSharingKey, context);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while calling setSessionDetails : " + e.toString());
        }

    }

    /**
     * Unlike setSessionDetails, this does not consult resolveSrid; it merges whenever the sharing
     * key is non-null. org.json's put drops a key whose value is null, so a null sessionGuid
     * leaves the entry incomplete and refreshSession does nothing.
     */
    public void setSessionGuid(String sessionSharingKey, String sessionGuid, String appName, Context context) {
        try {
            if (sessionSharingKey == null)
                return;

            JSONObject details = new JSONObject();
            details.put("sessionGuid", sessionGuid);
            details.put("appName", appName);

            if (!sessionDetails.has(sessionSharingKey)) {
                sessionDetails.put(sessionSharingKey, new JSONObject());
            }
            JSONObject sessionDetailBySessionKey = sessionDetails.getJSONObject(sessionSharingKey);
            HdxUtil.mergeJsonObjects(sessionDetailBySessionKey, details);
            this.refreshSession(sessionSharingKey, context);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while calling setSessionGuid : " + e.toString());
        }
    }

    /**
     * Forwards to sendManagerEvent with a fixed event type and subsystem label, so the feature
     * flag and the service record id decide whether anything is written.
     */
    public void sendTransportConnect(String result, String message, String rebootRequired) {
        this.sendManagerEvent(Constants.CasEvents.TRANSPORT_CONNECT, "CGP", result, message, rebootRequired);
    }

    /**
     * Same forwarding as sendTransportConnect, with the session-manager launch event.
     */
    public void sendSessionManagerLaunch(String result, String message, String rebootRequired) {
        this.sendManagerEvent(Constants.CasEvents.SESSION_MANAGER_LAUNCH, "SessionManager", result, message, rebootRequired);
    }

    public void sendSessionTerminate(boolean useSessionKeyAsSrid, String sessionKey, Context context) {
        try {
            String srid = this.resolveSrid(sessionKey, useSessionKeyAsSrid);
            if (srid == null) {
                return;
            }

            String timeStamp = HdxUtil.getIsoTimestamp();
            // The payload carries the same timestamp as the row itself.
            String payload = PayloadBuilder.buildSessionTerminatePayload(timeStamp);
            CasEventStore.insertCasEvent(srid, context.getContentResolver(), timeStamp, Constants.CasEvents.SESSION_TERMINATION, payload);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating the Session.Terminate event " + e.toString());
        }
    }

    /**
     * Writes one App.End row for each pending App.Start, however many sessions started them. Each
     * stored payload is parsed again and its timestamp overwritten with the end time, so two
     * started apps give two rows sharing one timestamp. A parse failure skips the clear, and the
     * remaining payloads stay pending.
     */
    void sendAppEnd(String srid, Context context) {
        try {
            String timestamp = HdxUtil.getIsoTimestamp();
            for (String appDetails : pendingAppEvents) {
                JSONObject payload = new JSONObject(appDetails);
                payload.put("timestamp", timestamp);
                CasEventStore.insertCasEvent(srid, context.getContentResolver(), timestamp, Constants.CasEvents.APP_END, payload.toString());
            }
            pendingAppEvents.clear();
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while sending the App.End event: " + e.toString());
        }
    }

    /**
     * The payload is queued for App.End only after the insert call returns. A failure in building
     * the payload means it is neither stored nor queued.
     */
    void sendAppStart(String srid, Context context, String hostName, String farmName, String userName, String sessionId, String appName) {
        try {
            String timeStamp = HdxUtil.getIsoTimestamp();
            String payload = PayloadBuilder.buildAppStartEndPayload(
                    hostName,
                    farmName,
                    userName,
                    sessionId,
                    appName,
                    timeStamp,
                    appName
            );
            CasEventStore.insertCasEvent(srid, context.getContentResolver(), timeStamp, Constants.CasEvents.APP_START, payload);
            pendingAppEvents.add(payload);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while generating the App.Start event " + e.toString());
        }
    }

    /**
     * Each call adds another fixed-rate task, and that task keeps running until the executor is
     * shut down. A shut-down executor cannot accept tasks, so it is replaced with a fresh one
     * before scheduling.
     */
    void schedulePeriodicNetworkInfo(String srid,
                                     Context context,
                                     String sessionGuid,
                                     Integer initialDelay,
                                     Integer period,
                                     TimeUnit timeUnit) {
        try {
            if (scheduler.isShutdown()) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            scheduler.scheduleAtFixedRate(() -> this.runPeriodicNetworkInfo(srid, context, sessionGuid), initialDelay, period, timeUnit);
        } catch (Exception e) {
            Logger2.error("CasEventHandler", "Exception while starting Network.Info.Periodic event:" + e.toString());
        }

    }

    /**
     * After shutdown, tasks already running may finish, but periodic tasks do not run again
     * because the executor's default policy drops them on shutdown.
     */
    void shutdownScheduler() {
        scheduler.shutdown();
    }
}
