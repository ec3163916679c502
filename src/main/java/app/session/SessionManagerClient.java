/*
 * Per-process singleton that links this process to a session master service through an
 * alradex.SessionManagerClient channel, keeps the local sessions and their listeners, and ends the
 * process once nothing needs it. getInstance builds and initializes the single instance;
 * initialize creates the channel, collections, a handler thread, a one-second polling timer and
 * the notifier stub the master calls back. Polling calls refreshSession until a service is
 * obtained; onConnected attaches the notifier and stops polling, and onDisconnected closes every
 * session, then either exits or polls again. Events travel through the handler: code 0 goes out to
 * the master, code 1 comes in to monitors, code 2 registers handlers. The listener count decides
 * idleness, which leads to closing at the master or killing the process.
 */
package app.session;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.util.TickListener;
import com.pelvaro.hdx.client.util.TickThread;

import receiver.ipc.MessageHandler;

import app.android.AndroidUtil;
import app.cas.events.CasEventHandler;
import app.logging2.Logger2;
import app.session2.ProcessUtils;
import app.session2.SessionHelper;
import connection.lease.LeaseLaunchTracker;


import sessionservice.SessionManager;
import sessionservice.SessionMasterInterface;
import sessionservice.AlraDexNotifier;

import events.EventListener;
import events.EventRouter;
import events.SessionMonitor;

import events.EventTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManagerClient implements alradex.SessionManagerClient.Listener, 
                                                TickListener
{
    /**
     * Set only inside the synchronized getInstance; shutdown and isCreated read it without that
     * lock.
     */
    private static SessionManagerClient sInstance = null;
    
    /**
     * Does nothing when no instance exists; sInstance stays set afterwards, so isCreated still
     * returns true.
     */
    public static void shutdown()
    {
        if(sInstance != null)
        {
            sInstance.releaseResources();
        }
    }

    private static sessionservice.SessionInitializer getServiceFactory()
    {
        return sessionservice.SessionInitializer.getInstance();
    }
    
    /**
     * Synchronized so concurrent first calls build only one instance; initialize completes before
     * the service factory is told onAction(1).
     */
    public static synchronized SessionManagerClient getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SessionManagerClient();
            sInstance.initialize();
            getServiceFactory().onAction(1);
        }
        return sInstance;
    }
    
    public static boolean isCreated()
    {
        return sInstance != null;
    }

    protected SessionMasterInterface            sessionService          = null;
    List<SessionMonitor>                        monitors                = null;
    protected boolean                           isConnected             = false;
    /**
     * Creation time in milliseconds, handed to the channel and printed in logs to tell this client
     * apart.
     */
    private long                                smClientId              = System.currentTimeMillis();
    private static String                       serviceRecordId;
    /**
     * Keyed by the session id as a string; removeSession parses the key as an integer.
     */
    protected ConcurrentHashMap<String, SessionSlot>  sessions          = null;
    protected List<SessionEventListener>        listeners               = null;
    private Handler                            handler              = null;
    protected alradex.SessionManagerClient      channel                 = null;
    private SessionManager             serviceContext          = null;
    /**
     * Router given to monitors on each state change; sendEvent posts a code-0 message carrying
     * msgType in arg1 and the payload in obj onto the handler thread, and findProcessIdForSession
     * returns -2 for every descriptor.
     */
    protected EventRouter                      eventSender             = new EventRouter()
                                                                        {
                                                                            @Override
                                                                            public int findProcessIdForSession(final int sessionDescriptor)
                                                                            {
                                                                                return -2;
                                                                            }
                                                                            
                                                                            @Override
                                                                            public void sendEvent(final int msgType, final Parcelable message)
                                                                            {
                                                                                Message m = new Message();
                                                                                m.arg1 = msgType;
                                                                                m.obj = message;
                                                                                m.what = 0;
                                                                                handler.sendMessage(m);
                                                                            }
                                                                            
                                                                            @Override
                                                                            public int getPid()
                                                                            {
                                                                                return ProcessUtils.getCurrentPid();
                                                                            }
                                                                        };
    
    protected AlraDexNotifier.AlraDexNotifierStub       channelCallback         = null;
    private TickThread pollingThread;
    
    private SessionManagerClient()
    {}
    
    private static final String TAG = "SessionManagerClient";
    
    /**
     * Exceptions are logged and swallowed so one bad message cannot end the handler thread;
     * dispatch goes through sInstance rather than this.
     */
    private void handleMessageSafely(Message msg)
    {
        try
        {
            SessionManagerClient.sInstance.dispatchMessage(msg);
        }
        catch (Exception ex)
        {
            Logger2.debug(TAG, "fail to handle message");
            Logger2.error(TAG, "Error message : " + Logger2.getStackTrace(ex));
        }
    }
    
    protected MessageHandler handlerCallback = (message) -> handleMessageSafely(message);
    
    /**
     * Acts only when the intent nests another under EXTRA_INTENT; the nested intent supplies the
     * service record id, and the presence of "IntentShield" selects the offline, lease-based
     * launch event and feeds the shield text to the lease tracker.
     */
    private void handleLaunchIntent(Intent intent)
    {
        if(intent.hasExtra("android.intent.extra.INTENT"))
        {
            Intent sbIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
            serviceRecordId = sbIntent.getStringExtra("IntentKeySrId");
            
            if(sbIntent.hasExtra("IntentShield"))
            {
                String shield = (String) sbIntent.getSerializableExtra("IntentShield");
                LeaseLaunchTracker.getInstance().parseShieldInfo(shield);
                CasEventHandler.getInstance().sendSessionManagerLaunch("Start", "SessionManager.Launch.OfflineStart", "Beginning offline (lease-based) launch.");
            }
            else
            {
                CasEventHandler.getInstance().sendSessionManagerLaunch("Start", "SessionManager.Launch.Start", "Beginning online launch.");
            }
        }
    }
    
    /**
     * Idle means no listeners: cleans up the session manager and kills this process with -1;
     * returns false and does nothing while any listener remains.
     */
    protected boolean stopIfIdle()
    {
        if(!hasListeners())
        {
            this.serviceContext.cleanup();
            ProcessUtils.killProcess(-1);
            return true;
        }
        return false;
    }
    
    /**
     * Duplicates are ignored; while connected the master gets the new session flags with this pid,
     * and a RemoteException is only logged, so the result is true in every case.
     */
    public boolean addListener(SessionEventListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
        
        if (this.isConnected)
        {
            try
            {
                sessionService.setSessionState(ProcessUtils.getCurrentPid(), getSessionFlags());
            }
            catch (RemoteException e)
            {
                Logger2.error(TAG, "Error message : " + Logger2.getStackTrace(e));
            }
        }
        return true;
    }
    
    public boolean addMonitor(SessionMonitor eventMonitor)
    {
        synchronized (monitors)
        {
            if (!monitors.contains(eventMonitor))
            {
                monitors.add(eventMonitor);
            }
        }
        return true;
    }
    
    /**
     * When disconnected this can end the process through stopIfIdle; when connected with no
     * listeners it asks the master to close this pid, skipping the call if getService(false)
     * returns null.
     */
    public void closeIfNotRequired()
    {
        if (!this.isConnected)
        {
            stopIfIdle();
        }
        else if (!hasListeners())
        {
            Logger2.debug(TAG, "requestCloseIfNotRequired = no SessionLive smClientId :" + smClientId);
            try
            {
                SessionMasterInterface service = channel.getService(false);
                if (service != null)
                {
                    service.closeSession(ProcessUtils.getCurrentPid());
                }
            }
            catch (RemoteException e)
            {
                Logger2.debug(TAG, "fail to close smClientId :" + smClientId);
                Logger2.error(TAG, "Error message :Error message : " + Logger2.getStackTrace(e));
            }
        }
    }
    
    /**
     * State 0 is sent after connecting and 1 after disconnecting; an exception skips the rest of
     * that monitor's handlers but later monitors are still updated.
     */
    protected void notifyMonitors(int state)
    {
        for (int i = 0; i < monitors.size(); ++i)
        {
            SessionMonitor monitor = monitors.get(i);
            try
            {
                monitor.setRouter(state, eventSender);
                List<EventListener> list = monitor.getHandlerList();
                for (int j = 0; j < list.size(); ++j)
                {
                    EventListener e = list.get(j);
                    e.setRouter(state, eventSender);
                }
            }
            catch (Exception e)
            {}
        }
    }
    
    /**
     * A new thread is started only when none exists or the old one has ended; it ticks every 1000
     * ms into tick, which calls refreshSession.
     */
    protected void startPolling()
    {
        if (pollingThread == null || (pollingThread != null && !pollingThread.isAlive()))
        {
            Logger2.debug(TAG, "startPolling: ");
            pollingThread = new TickThread(this, 1000, "SMCLIENT.PollingTimer");
            pollingThread.start();
        }
    }
    
    /**
     * Dropping the reference lets the next startPolling create a fresh thread.
     */
    protected void stopPolling()
    {
        if (pollingThread != null && pollingThread.isAlive())
        {
            Logger2.debug(TAG, "stopPolling: ");
            pollingThread.cancel();
        }
        pollingThread = null;
    }
    
    /**
     * ConcurrentHashMap's iterator tolerates the removals made during the loop; each
     * removeListener also runs closeIfNotRequired, and it runs once more after the loop.
     */
    public void closeAllSessions()
    {
        synchronized(sessions)
        {
            for(Map.Entry<String, SessionSlot> e : sessions.entrySet())
            {
                SessionSlot config = e.getValue();
                config.close();
                String key = e.getKey();
                sessions.remove(key);
                removeListener(config);
            }
            closeIfNotRequired();
        }
    }
    
    /**
     * Removing the last listener can lead straight to closing at the master or killing the process
     * through closeIfNotRequired.
     */
    public boolean removeListener(SessionEventListener listener)
    {
        synchronized (listeners)
        {
            if (listeners.contains(listener))
            {
                listeners.remove(listener);
            }
        }
        closeIfNotRequired();
        return true;
    }
    
    /**
     * A key that is not a decimal integer makes parseInt throw NumberFormatException; the removed
     * slot is also dropped from the listeners, and closeIfNotRequired runs both inside
     * removeListener and after it.
     */
    public void removeSession(String key)
    {
        SessionSlot config = null;
        synchronized (sessions)
        {
            config = sessions.get(key);
            SessionHelper.removeSession(Integer.parseInt(key), sessions);
        }
        
        removeListener(config);
        closeIfNotRequired();
    }
    
    
    
    /**
     * isConnected is cleared first so the closeIfNotRequired calls inside closeAllSessions take
     * the stopIfIdle branch; queued outgoing code-0 events are then dropped, monitors get state 1,
     * and polling restarts only if the process was not killed.
     */
    @Override
    public void onDisconnected()
    {
        Logger2.debug(TAG, "onSMClientChannelDisconnect: ");
        this.isConnected = false;
        closeAllSessions();
        cancelMessages(0);
        notifyMonitors(1);
        if (!stopIfIdle())
        {
            startPolling();
        }
    }
    
    /**
     * Polling stops and monitors get state 0 even when attaching the notifier fails, in which case
     * isConnected is reset to false.
     */
    @Override
    public void onConnected(SessionMasterInterface service)
    {
        try
        {
            this.isConnected = true;
            Logger2.debug(TAG, "AlraDexNotifier" + " smClientId:" + smClientId);
            this.sessionService = service;
            this.sessionService.attachNotifier(this.channelCallback, ProcessUtils.getCurrentPid(), getSessionFlags());
        }
        catch (RemoteException e)
        {
            this.isConnected = false;
            Logger2.debug(TAG, "launchIca:" + "Error" + " smClientId:" + smClientId);
            Logger2.error(TAG, "Error message : " + Logger2.getStackTrace(e));
        }
        stopPolling();
        notifyMonitors(0);
    }
    
    public void launchSession(SessionInitializer initializer, Intent intent)
    {
        SessionHelper.launchFromIntent(this.serviceContext, initializer, intent, this.sessions);
    }
    
    /**
     * Removes every queued handler message whose what equals msgType.
     */
    public void cancelMessages(int msgType)
    {
        handler.removeMessages(msgType);
    }
    
    /**
     * The process name, minus its suffix, becomes the WebView data directory suffix, with a random
     * UUID when no name is found; the handler must exist before eventSender or the notifier stub
     * can post to it.
     */
    protected void initialize()
    {
        serviceContext = SessionManager.getInstance();
        String name = ProcessUtils.findProcessName(serviceContext.getApplication(), ProcessUtils.getCurrentPid());
        name = ProcessUtils.stripProcessSuffix(name);
        if (name == null || name.isEmpty())
        {
            name = AndroidUtil.randomUuid();
        }
        AndroidUtil.setWebViewDataDirectorySuffix(name);
        
        channel = new alradex.SessionManagerClient();
        channel.setListener(this);
        channel.setSmClientId(smClientId);
        
        sessions = new ConcurrentHashMap<>();
        monitors = Collections.synchronizedList(new ArrayList<>());
        listeners = Collections.synchronizedList(new ArrayList<>());
        
        HandlerThread ht = AndroidUtil.createHandlerThread("SessionManagerClientHandlerThread");
        ht.start();
        handler = AndroidUtil.createMessageHandler(ht, handlerCallback);
        startPolling();
        this.channelCallback = new AlraDexNotifier.AlraDexNotifierStub()
        {
            // Runs on the caller's binder thread; the class loader is set so the parcelable event
            // can be unpacked with this app's classes, and the event is then posted as code 1 for
            // the monitors.
            @Override
            public void onProcessData(final Bundle bundle)
            {
                bundle.setClassLoader(SessionManagerClient.class.getClassLoader());
                Parcelable messageToReceive = bundle.getParcelable("event_Message");
                Message m = new Message();
                m.obj = messageToReceive;
                m.what = 1;
                handler.sendMessage(m);
            }
            
            // State 0 exits only if idle, 1 cleans up and kills the process unconditionally, 2
            // closes every session; any other value is ignored.
            @Override
            public void onProcessState(final int state)
            {
                if (state == 0)
                {
                    stopIfIdle();
                }
                else if (state == 1)
                {
                    serviceContext.cleanup();
                    ProcessUtils.killProcess(-1);
                }
                else if (state == 2)
                {
                    closeAllSessions();
                }
            }
        };
    }
    
    protected void releaseResources()
    {
        channel.cleanup();
        stopPolling();
    }

    @Override
    public void tick(TickThread instance)
    {
        refreshSession();
    }
    
    /**
     * With the session manager disabled, polling simply stops; otherwise getService is called with
     * true when the "wficaSMService" process is running and false when not, and polling continues
     * until a service is returned. The result is true every time.
     */
    protected boolean refreshSession()
    {
        if (!SessionManager.isEnabled())
        {
            stopPolling();
        }
        else
        {
            boolean isAlive = ProcessUtils.isProcessRunning(SessionManager.getInstance().getApplication(), "wficaSMService", true);
            if (isAlive)
            {
                this.sessionService = channel.getService(true);
            }
            else
            {
                this.sessionService = channel.getService(false);
            }
            
            if (this.sessionService == null)
            {
                startPolling();
            }
            else
            {
                stopPolling();
            }
        }
        
        return true;
    }
    
    /**
     * Counted under the list's own lock, the same one addListener and removeListener use.
     */
    public boolean hasListeners()
    {
        int size = 0;
        synchronized (listeners)
        {
            size = listeners.size();
        }
        
        return size != 0;
    }

    /**
     * Compares counts only: 2 sessions and 1 listener give true, 1 and 1 give false.
     */
    public boolean hasUnmatchedSessions()
    {
        return this.sessions.size() != this.listeners.size();
    }

    public boolean hasSessions()
    {
        return this.sessions.size() != 0;
    }

    /**
     * Bit 1 means sessions exist and bit 2 means the counts differ; for example 2 sessions with 1
     * listener give 3, and none of either give 0.
     */
    protected int getSessionFlags()
    {
        int ret = 0;
        
        if (hasSessions())
        {
            ret = ret | 1;
        }
        
        if (hasUnmatchedSessions())
        {
            ret = ret | 2;
        }
        
        return ret;
    }
    
    /**
     * Launch ICA
     */
    public boolean launch(Intent intent) throws RemoteException
    {
        // Without extras or with SMLAUNCHCOMMAND false, the whole intent goes to the master
        // through sendIntent; otherwise it is handled and launched in this process.
        boolean smCommand = false;
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            smCommand = bundle.getBoolean("SMLAUNCHCOMMAND");
        }
        
        Logger2.debug(TAG, "launchICA smClientId:" + smClientId + " isSMMasterCommand" + smCommand);
        getServiceFactory().initialize(serviceContext.getContext(), intent);
        this.sessionService = channel.getService(true);
        if (smCommand)
        {
            handleLaunchIntent(intent);
            // The session id from the extras is reported to the master with this pid before
            // SessionHelper launches the session locally.
            int sessionId = bundle.getInt("SESSION_ID");
            this.sessionService.onSessionChanged(ProcessUtils.getCurrentPid(), sessionId);
            SessionHelper.launchIntent(this.serviceContext, intent, this.sessions);
        }
        else
        {
            this.sessionService.sendIntent(intent);
        }
        return true;
    }
    
    /**
     * Returns null both when no slot has this id and when the slot has no client yet.
     */
    public synchronized Session getSessionConnection(String sessionId)
    {
        synchronized (sessions)
        {
            SessionSlot sessionConfig = sessions.get(sessionId);
            if (sessionConfig == null)
            {
                return null;
            }
            return sessionConfig.getConnection();
        }
    }
    
    public synchronized SessionConfig getSession(String sessionId)
    {
        SessionSlot sessionConfig = sessions.get(sessionId);
        if(sessionConfig != null)
        {
            return sessionConfig.getSession();
        }
        return null;
    }

    public String getServiceRecordId()
    {
        return serviceRecordId;
    }
    
    /**
     * Code 0 is sent to the master only while connected; codes 1 and 2 are given to every monitor,
     * with each monitor's exceptions swallowed; other codes are ignored.
     */
    protected void dispatchMessage(Message message)
    {
        switch (message.what)
        {
        case 0:
            // arg1 holds the msgType passed to eventSender.sendEvent, and a value equal to this
            // pid is dropped.
            if (message.arg1 == ProcessUtils.getCurrentPid())
                break;
            
            Bundle msg = new Bundle();
            msg.putParcelable("event_Message", (Parcelable) message.obj);
            
            try
            {
                if (isConnected)
                {
                    Logger2.debug(TAG, "handleMessage: Sending Event to Master");
                    sessionService.updateSessionData(ProcessUtils.getCurrentPid(), msg);
                }
            }
            catch (RemoteException e)
            {
                Logger2.error(TAG, "Error message : " + Logger2.getStackTrace(e));
            }
            
            break;
        
        case 1:
            for (int i = 0; i < monitors.size(); ++i)
            {
                SessionMonitor monitor = monitors.get(i);
                try
                {
                    monitor.dispatchEvent((EventTarget) message.obj);
                }
                catch (Exception e)
                {}
            }
            break;
        
        case 2:
            
            for (int i = 0; i < monitors.size(); ++i)
            {
                SessionMonitor monitor = monitors.get(i);
                try
                {
                    // The listener is registered for the class named by the "EVENTTYPE" string in
                    // the message data; an unknown class name is swallowed like any other failure.
                    monitor.registerHandler(Class.forName(message.getData().getString("EVENTTYPE")), (EventListener) message.obj);
                }
                catch (Exception e)
                {}
            }
            break;
        
        }
    }
    
    /**
     * Compares each session's sharing key with storeUuid, ignoring case; before initialize, while
     * sessions is null, the answer is false.
     */
    public boolean hasActiveSession(String storeUuid)
    {
        if (sessions != null)
        {
            for(SessionSlot sc : sessions.values())
            {
                Session si = sc.getConnection();
                if(si.getSharingKey().equalsIgnoreCase(storeUuid))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
