/*
 * Launches and tracks HDX sessions for the session manager, using profiles built from the default
 * INI files, the intent and the "HDX" preference store. Live sessions sit in a caller-owned map
 * keyed by the decimal session id. hasEngine and findEngine scan that map with
 * SessionSharing.isSessionShared to decide whether a launch can reuse a running session.
 * launchIntent either asks a matching session to share the program and waits for the result, or
 * creates a new session and then calls startReceiverView. routeIntent instead hands the intent to
 * the process chosen by ProcessMapper.
 */
package app.session2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.android.AndroidUtil;
import app.featureflag.FeatureFlagManager;
import app.launcher.SessionLauncher;
import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import app.session.SessionManagerClient;
import app.session.SessionSlot;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.icaprofile.IcaProfileReader;
import com.pelvaro.hdx.client.icaprofile.IniFileProfile;
import com.pelvaro.hdx.client.icaprofile.ProfileFactory;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.util.Converter;
import alradex.ProcessMapper;
import alradex.ProcessSlot;
import alradex.SessionSharingKey;
import sessionservice.SessionManager;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionHelper {
    /**
     * The slot takes the initializer's session config, the profile, the id and the TWI mode read
     * from the profile. An existing slot under the same id is replaced.
     */
    public static void registerSession(SessionManagerClient client, int sessionId,
                                       SessionInitializer sessionInitializer, PropertySource profile,
                                       ConcurrentHashMap<String,SessionSlot> sessionSlotMap) {
        SessionSlot slot = new SessionSlot();
        slot.setSession(sessionInitializer.getSession().getConfig());
        slot.getSession().setProfile(profile);
        slot.getSession().setSessionId(sessionId);
        slot.getSession().setTwiMode(ProfileFactory.isTwiMode(profile));
        String key = Integer.toString(sessionId);
        slot.setClient(sessionInitializer);
        // The map insert and the listener registration happen under one lock, so hasEngine and
        // removeSession never see only half of them.
        synchronized (sessionSlotMap) {
            sessionSlotMap.put(key, slot);
            client.addListener(slot);
        }
    }

    public static void launchFromIntent(SessionManager sm, SessionInitializer sessionInitializer,
                                        Intent intent, ConcurrentHashMap<String, SessionSlot> sessionSlotMap) {
        PropertySource profile = null;
        MultiprocessPreferences preferences = sm.getPreferenceStore("HDX");
        try {
            // The converter gives each profile source a logger built with fixed arguments 4 and
            // 256.
            profile = ProfileFactory.buildProfile(IniFileProfile.defaultIniFiles(), intent, preferences, new Converter<String, LogHelper.Logger>() {
                @Override
                public LogHelper.Logger apply(String arg) {
                    return LogHelper.createLogger(4, 256L, arg);
                }
            });
        } catch (Exception ex) {
            // Checked profile errors are rethrown unchecked, so the caller gets no partial launch.
            throw new RuntimeException(ex);
        }
        // Only a profile that no running session can share gets a new engine. Pre-init runs before
        // initEngine, and the profile is set before the slot is registered under the id that the
        // config then holds.
        if (!hasEngine(sessionSlotMap, profile)) {
            sessionInitializer.preEngineInit(intent, profile);
            sessionInitializer.initEngine();
            sessionInitializer.getSession().setProfile(profile);
            registerSession(sm.getProcessMonitor(), sessionInitializer.getSession().getConfig().getSessionId(),
                    sessionInitializer, profile, sessionSlotMap);
        }
    }

    public static Session createEngine(PropertySource profile) {
        Session session = new Session();
        session.setProfile(profile);
        return session;
    }

    /**
     * Scans the map without its lock and returns the first shared connection, or null if none
     * matches.
     */
    private static Session findEngine(ConcurrentHashMap<String, SessionSlot> sessionSlotMap,
                                      PropertySource profile) {
        Enumeration<SessionSlot> engines = sessionSlotMap.elements();
        new SessionSharing();
        while(engines.hasMoreElements()) {
            SessionSlot slot = engines.nextElement();
            if (SessionSharing.isSessionShared(slot.getConnection(), profile)) {
                return slot.getConnection();
            }
        }
        return null;
    }

    public static boolean hasEngine(ConcurrentHashMap<String, SessionSlot> sessionSlotMap,
                                    PropertySource profile) {
        Iterator<Map.Entry<String, SessionSlot>> it;
        // The scan holds the map lock, so a registration in progress cannot change the answer part
        // way through.
        synchronized (sessionSlotMap) {
            it = sessionSlotMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, SessionSlot> engineEntry = it.next();
                SessionSlot slot = engineEntry.getValue();

                if (SessionSharing.isSessionShared(slot.getConnection(), profile)){
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean isFeatureEnabled(Context context) {
        // The flag name comes from a string resource, and the flag counts as off when it is
        // unknown.
        return FeatureFlagManager.getInstance().isFeatureEnabled(context.getString(R.string.featureFlagName), Boolean.FALSE);
    }

    public static boolean routeIntent(SessionManager sm, Intent intent, ProcessMapper pm, int val) {
        MultiprocessPreferences multiprocessPreferences = sm.getPreferenceStore("HDX");
        PropertySource profile = null;
        try {
            profile = ProfileFactory.buildProfile(IniFileProfile.defaultIniFiles(), intent, multiprocessPreferences, new Converter<String, LogHelper.Logger>() {
                @Override
                public LogHelper.Logger apply(String arg) {
                    return LogHelper.createLogger(4, 256L, arg);
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // The sharing key made from the profile lets the mapper pick a process that can serve this
        // profile.
        SessionSharingKey sk = new SessionSharingKey(profile);
        String processRole = pm.resolveBestProcess(sk, SessionManager.isEnabled());
        // A null role means no suitable process, so the intent is not routed and false is
        // returned. Otherwise the role is recorded with the process manager and the key is added
        // to its slot before the launch intent for that process is created.
        if (processRole != null) {
            sm.getSessionMaster().getProcessManager().addUnregisteredProcess(processRole);
            ProcessSlot slot = pm.getSlot(processRole);
            slot.addKey(sk);
            AndroidUtil.createLaunchIntent(sm, slot.getProcess(), intent, val);
            return true;
        }
        return false;
    }

    public static void removeSession(int sessionId, ConcurrentHashMap<String, SessionSlot> sessionSlotMap) {
        synchronized (sessionSlotMap) {
            // Slots are keyed by the decimal id, so 7 is looked up as "7". The slot is closed
            // before it leaves the map, and an unknown id is ignored.
            SessionSlot slot = sessionSlotMap.get(Integer.toString(sessionId));
            if (slot != null) {
                slot.close();
                sessionSlotMap.remove(Integer.toString(sessionId));
            }
        }
    }

    public static boolean startReceiverView(SessionInitializer sessionInitializer, Session session,
                                            SessionManager sm, Intent intent) {
        Logger2.beginTrace("LaunchReceiverViewActivity", "StartReceiverViewActivity");
        // In-process start needs both the feature flag and an initialized config; otherwise the
        // session activity is started for this id. Either way the result is true.
        if (isFeatureEnabled(sm.getContext()) &&
                session.getConfig().isInitialized()) {
            sessionInitializer.postEngineInit();
            sessionInitializer.startSession();
        } else {
            AndroidUtil.startSessionActivity(sm, session.getConfig().getSessionId(), intent);
        }
        Logger2.endTrace("LaunchReceiverViewActivity", "StartReceiverViewActivity");
        return true;
    }

    public static boolean launchIntent(SessionManager sm, Intent intent,
                                       ConcurrentHashMap<String, SessionSlot> sessionSlotMap) {
        int sessionId;
        SessionInitializer sessionInitializer = new SessionInitializer(sm, sm.getContext());
        Logger2.beginTrace("LaunchReceiverViewActivity", "LoadICAProfile");
        // The profile comes from the wrapped intent, while the session id comes from the outer
        // intent's extras.
        Intent realIntent = (Intent)intent.getParcelableExtra("android.intent.extra.INTENT");
        Bundle b = intent.getExtras();
        sessionId = b.getInt("SESSION_ID");
        PropertySource profile = null;
        MultiprocessPreferences multiprocessPreferences = sm.getPreferenceStore("HDX");
        try {
            profile = ProfileFactory.buildProfile(
                    IniFileProfile.defaultIniFiles(), realIntent, multiprocessPreferences, new Converter<String, LogHelper.Logger>() {
                @Override
                public LogHelper.Logger apply(String arg) {
                    return LogHelper.createLogger(4, 256L, arg);
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        Logger2.endTrace("LaunchReceiverViewActivity", "LoadICAProfile");
        Session session = null;
        boolean engineExists = SessionHelper.hasEngine(sessionSlotMap, profile);
        Logger2.beginTrace("LaunchReceiverViewActivity", "CreateEngine");
        if (engineExists) {
            session = findEngine(sessionSlotMap, profile);
        } else if (sessionSlotMap.size() >= SessionManager.getVersion()) {
            AndroidUtil.postToast(sm.getContext(), sm.getContext().getResources().getString(R.string.maxSessionsMessage));
            return false;
        } else {
            Logger2.debug("SMSessionHelper", "Engine creation needed!");
            // With the feature off, a bare Session carrying the id and a launcher is handed to the
            // process monitor. With it on, the initializer pre-inits and builds the engine itself.
            if (!isFeatureEnabled(sm.getContext())) {
                session = new Session();
                session.getConfig().setSessionId(sessionId);
                sessionInitializer.setSession(session);
                SessionLauncher launcher = new SessionLauncher(sm.getContext());
                session.getConfig().setLauncher(launcher);
                launcher.setIntent(realIntent);
                sm.getProcessMonitor().launchSession(sessionInitializer, realIntent);
            } else {
                sessionInitializer.preEngineInit(realIntent, profile);
                session = sessionInitializer.createEngine(sessionSlotMap, sessionId);
            }
        }
        Logger2.endTrace("LaunchReceiverViewActivity", "CreateEngine");
        // Also covers findEngine finding no match after hasEngine found one, for example when the
        // map changed between the two scans.
        if(session == null){
            return false;
        }
        if(engineExists){
            LaunchStatusListener syncResult = new LaunchStatusListener();
            String initialProgram = profile.getProperty("InitialProgram");
            String longCommandLine = IcaProfileReader.getLongCommandLine(profile);

            // wait() releases this lock while it blocks, and the loop keeps waiting until
            // getDone() is true, so an early wakeup does not end it.
            synchronized (syncResult){
                try{
                    session.requestSharing(initialProgram, longCommandLine, syncResult, true);
                    while(!syncResult.getDone()){
                        syncResult.wait();
                    }
                    // A non-zero status means the launch in the existing session failed
                    if( syncResult.getLaunchStatus() != 0){
                        return false;
                    }
                    Logger2.debug("SMSessionHelper", "Engine exists launching Long command Line  successful");
                    return true;
                }catch(Exception ex){
                    Logger2.error("SMSessionHelper", "Error message : " + Logger2.getStackTrace(ex));
                    return false;
                }
            }
        }

        // A new session, or one launched through the process monitor, goes on to the receiver
        // view.
        return startReceiverView(sessionInitializer, session, sm, realIntent);
    }
}
