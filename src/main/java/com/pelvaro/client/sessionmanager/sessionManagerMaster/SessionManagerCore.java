package com.pelvaro.client.sessionmanager.sessionManagerMaster;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import events.EventTarget;
import receiver.ipc.BinderCallback;
import receiver.ipc.BinderFilter;
import receiver.ipc.MessageHandler;
import app.logging2.Logger2;
import app.session2.ProcessInfo;
import app.session2.ProcessUtils;
import app.session2.SessionHelper;
import events.EventListener;
import events.EventRouter;
import events.SessionMonitor;
import sessionapi.TouchInputController;
import alradex.ProcessMapper;
import alradex.UnregisteredProcessTracker;
import sessionservice.SessionInitializer;
import sessionservice.SessionManager;
import sessionservice.SessionMasterInterface;
import sessionservice.AlraDexNotifier;
import app.android.AndroidUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionManagerCore {

    private static SessionManagerCore instance = null;
    /**
     * These binder callbacks use the static instance, so getInstance must have run before any
     * remote process calls in, or they throw NullPointerException.
     */
    protected static SessionMasterInterface.SessionMasterStub remoteCallback = new SessionMasterInterface.SessionMasterStub() {
        @Override
        public void attachNotifier(AlraDexNotifier remoteCallback, int pid, int uid) {
            instance.registerProcess(remoteCallback, pid, uid);
        }

        @Override
        public void onSessionChanged(int pid, int SessionId) {
            instance.addSessionToProcess(pid, SessionId);

        }

        @Override
        public void sendIntent(Intent intent) throws RemoteException {
            instance.handleIntent(intent);
        }

        @Override
        public void setSessionState(int pid, int reserved1) {
            instance.updateProcessType(pid, reserved1);
        }

        @Override
        public void updateSessionData(int sessionId, Bundle messageEvent) {
            Logger2.debug("SessionManagerMaster", "onReceiveEvent: Receive Event");
            instance.sendEventToClients(sessionId, messageEvent);
        }

        @Override
        public void closeSession(int sessionId) {
            Logger2.debug("SessionManagerMaster", "requestForProcessClose: ");
            instance.requestProcessClose(sessionId);
        }

    };
    protected ArrayList<TouchInputController> listeners = new ArrayList<TouchInputController>();
    protected List<SessionMonitor> dataListeners = null;
    protected BinderCallback<AlraDexNotifier> deathHandler = new BinderCallback<AlraDexNotifier>() {

        @Override
        public <T> void notifyListener(T obj) {
            Logger2.debug("SessionManagerMaster", "RemoteCallbackList: onCallbackDied  no process info available");
        }

        @Override
        public <T> void notifyListenerWith(T obj, Object cookie) {
            // The cookie is the ProcessInfo passed to callbacks.register; the dead process is
            // dropped from both trackers before checking whether the service can stop.
            final ProcessInfo info = (ProcessInfo) cookie;
            Logger2.debug("SessionManagerMaster", "RemoteCallbackList: onCallbackDied " + info.getProcessName());
            alraDexManager.removeUnregisteredProcess(info.getProcessName());
            processLauncher.onProcessClosed(info.getProcessName());
            instance.stopIfNoProcess();
        }
    };
    RemoteCallbackList<AlraDexNotifier> callbacks = new RemoteCallbackList<AlraDexNotifier>() {

        @Override
        public void onCallbackDied(AlraDexNotifier callback) {
            super.onCallbackDied(callback);
            deathHandler.notifyListener(callback);
        }

        @Override
        public void onCallbackDied(AlraDexNotifier callback,
                                   Object cookie) {
            super.onCallbackDied(callback, cookie);
            deathHandler.notifyListenerWith(callback, cookie);
        }

    };
    protected ProcessMapper processLauncher;
    protected UnregisteredProcessTracker alraDexManager;
    protected MessageHandler messageCallback = new MessageHandler() {

        @Override
        public void handleMessage(Message msg) {
            dispatchMessage(msg);
        }
    };
    protected EventRouter sessionBridge = new EventRouter() {

        @Override
        public void sendEvent(int to, Parcelable data) {
            Message msg = new Message();
            msg.arg1 = to;
            msg.obj = data;
            msg.what = 0;
            handler.sendMessage(msg);
        }

        @Override
        public int findProcessIdForSession(final int sessionId) {
            // -2 is left when no registered process owns the session; sendEventToProcess drops
            // that value.
            final int[] result = new int[]{-2};
            AndroidUtil.notifyCallbacks(callbacks, new BinderFilter() {

                @Override
                public boolean accept(Object callBack, Object cookie) {
                    final ProcessInfo info = (ProcessInfo) cookie;
                    if (info.hasChildPid(sessionId)) {
                        result[0] = info.getPid();
                        // Returning false stops the walk at the first match.
                        return false;
                    }
                    return true;
                }
            });
            return result[0];
        }

        @Override
        public int getPid() {
            return ProcessUtils.getCurrentPid();
        }
    };
    /**
     * Starts at -1 so the first id from nextId is 0.
     */
    private int idCounter = -1;
    private Handler handler;
    private SessionManager manager;
    private Object launchLock;

    private SessionManagerCore() {
        launchLock = new Object();
    }

    private void addSessionToProcess(final int pid, final int SessionId) {

        Logger2.debug("SessionManagerMaster", "add SessionID to process  " + pid + " " + SessionId);

        AndroidUtil.notifyCallbacks(callbacks, new BinderFilter() {
            @Override
            public boolean accept(Object callBack, Object cookie) {
                final ProcessInfo info = (ProcessInfo) cookie;
                if (info.getPid() == pid) {
                    info.addChildPid(SessionId);
                    return false;
                }
                return true;
            }
        });
    }

    public static void stopAll() {
        if (instance != null) {
            instance.stopListeners();
        }

    }

    private static SessionInitializer getStateHolder() {
        return SessionInitializer.getInstance();
    }

    public static IBinder getBinder(Object obj) {
        return remoteCallback;
    }

    /**
     * Synchronized so the singleton is built and initialized once; init must finish before
     * onAction runs.
     */
    public synchronized static SessionManagerCore getInstance() {
        if (instance == null) {
            instance = new SessionManagerCore();
            instance.init();
            getStateHolder().onAction(0);
        }
        return instance;
    }

    /**
     * Runs on the handler thread; exceptions are logged so one bad message does not end the loop.
     */
    private static void dispatchMessage(Message msg) {
        try {
            instance.handleMessage(msg);
        } catch (Exception e) {
            Logger2.debug("SessionManagerMaster", "fail to handle message");
            Logger2.error("SessionManagerMaster", "Error message : " + Logger2.getStackTraceString(e));

        }
    }

    protected void updateProcessType(final int pid, final int reserved1) {

        Logger2.debug("SessionManagerMaster", "Update Process Handler Container Type  " + pid);
        AndroidUtil.notifyCallbacks(callbacks, new BinderFilter() {

            @Override
            public boolean accept(Object callBack, Object cookie) {
                final ProcessInfo info = (ProcessInfo) cookie;
                if (info.getPid() == pid) {
                    info.setUid(reserved1);
                    return false;
                }
                return true;
            }
        });

    }

    protected synchronized int nextId() {
        return ++idCounter;
    }

    public void stopIfNoProcess() {
        if (!this.alraDexManager.isEmpty()) {
            return;
        }
        // The service stays alive while any registered process has bit 0 of its uid field set.
        final boolean[] killApp = new boolean[]{true};
        AndroidUtil.notifyCallbacks(callbacks, new BinderFilter() {

            @Override
            public boolean accept(Object callBack, Object cookie) {
                ProcessInfo info = (ProcessInfo) cookie;
                // if one process is still active don't stop the remote service
                if ((info.getUid() & 1) != 0) {
                    killApp[0] = false;
                    return false;
                }
                return true;
            }
        });
        // Both checks are needed: a registered process may not be flagged, and a live session
        // process may not yet be registered.
        if (killApp[0] && !hasLiveProcess()) {
            Logger2.debug("SessionManagerMaster", "No Session Process live");
            // handle all registered listener
            this.stopListeners();
            // Listeners are stopped before the process is killed, since nothing runs after the
            // kill.
            ProcessUtils.killProcess(-1);
        }
    }

    public UnregisteredProcessTracker getProcessManager() {
        return alraDexManager;
    }

    protected void handleIntent(Intent intent) throws RemoteException {
        // Shares launchLock with the close and terminate paths, which wait for a launch in
        // progress to finish.
        synchronized (launchLock) {
            getStateHolder().initialize(manager.getContext(), intent);
            dispatchIntent(intent);
        }
    }

    public void handleMessage(Message msg) {
        // what 1 broadcasts to local monitors, what 0 forwards to a session process, and what 2
        // registers a listener for the class named in EVENTTYPE. A failure in one monitor is
        // ignored so the rest still run.
        if (msg.what == 1) {
            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++) {
                    SessionMonitor listener = dataListeners.get(i);
                    try {
                        listener.dispatchEvent((EventTarget) msg.obj);
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            if (msg.what == 0) {
                int sessionId = msg.arg1;
                Bundle data = new Bundle();
                data.putParcelable("event_Message", (Parcelable) msg.obj);
                sendEventToProcess(sessionId, data);
            } else if (msg.what == 2) {
                synchronized (dataListeners) {
                    for (int i = 0; i < dataListeners.size(); i++) {
                        SessionMonitor listener = dataListeners.get(i);
                        try {
                            Class type = Class.forName(msg.getData().getString("EVENTTYPE"));
                            listener.registerHandler(type, (EventListener) msg.obj);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    public void init() {
        manager = SessionManager.getInstance();
        String processName = ProcessUtils.findProcessName(manager.getApplication(), ProcessUtils.getCurrentPid());
        processName = ProcessUtils.stripProcessSuffix(processName);
        // Falls back to a random UUID so the WebView data directory suffix is never empty.
        if (processName == null || processName.isEmpty()) {
            processName = AndroidUtil.randomUuid();
        }
        Logger2.info("SessionManagerMaster", "SessionManagerMaster: WEBVIEW Setting Process Name as: " + processName);
        AndroidUtil.setWebViewDataDirectorySuffix(processName);
        processLauncher = new ProcessMapper();
        processLauncher.initProcess();
        // dataListeners is created here, so handleMessage and addDataListener fail until init has
        // run.
        this.dataListeners = Collections.synchronizedList(new ArrayList<SessionMonitor>());

        HandlerThread mHandlerThread = AndroidUtil.createHandlerThread("SessionManagerMasterHandlerThread");
        mHandlerThread.start();
        // The handler is created after the thread starts, since it needs the thread's looper.
        handler = AndroidUtil.createMessageHandler(mHandlerThread, messageCallback);
        alraDexManager = new UnregisteredProcessTracker(this);
    }

    protected void stopListeners() {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onStopped();
            }
        }
    }

    protected boolean hasLiveProcess() {
        for (String processName : ProcessUtils.getProcessNames(manager.getApplication(), false)) {
            if (ProcessMapper.isAlraDex(processName)) {
                return true;
            }
        }
        return false;
    }

    protected synchronized boolean dispatchIntent(Intent intent) throws RemoteException {
        if (!SessionManager.isEnabled()) {
            // Each launch takes a fresh id from nextId, whichever path is used.
            Intent baseIntent = AndroidUtil.createLaunchIntent(manager, null, intent, nextId());
            manager.getProcessMonitor().launch(baseIntent);

            return true;
        }
        return SessionHelper.routeIntent(manager, intent, processLauncher, nextId());
    }

    protected void sendEventToClients(int sessionId, Bundle messageEvent) {
        // Without this class loader the Bundle cannot unparcel the event classes. The sessionId
        // argument is not used; every client sees the event.
        messageEvent.setClassLoader(SessionManagerCore.class.getClassLoader());
        Parcelable parcable = messageEvent.getParcelable("event_Message");
        Message msg = new Message();
        msg.obj = parcable;
        msg.what = 1;
        handler.sendMessage(msg);
    }

    public void addDataListener(SessionMonitor listener) {
        synchronized (this.dataListeners) {
            if (!this.dataListeners.contains(listener)) {
                this.dataListeners.add(listener);
            }
        }
        // The router is attached even if the listener was already in the list.
        listener.setRouter(0, sessionBridge);
    }

    public void addStopListener(TouchInputController listener) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    protected void registerProcess(AlraDexNotifier remoteCallback, int pid, int reserved1) {
        Logger2.debug("SessionManagerMaster", "Register Process  " + pid);
        // The uid field gets the caller's value, overriding whatever was looked up.
        ProcessInfo info = ProcessUtils.findProcessInfo(manager.getApplication(), pid);
        info.setUid(reserved1);
        callbacks.register(remoteCallback, info);
        alraDexManager.removeUnregisteredProcess(info.getProcessName());
        Logger2.debug("SessionManagerMaster", "Register Process  " + info.getProcessName() + "  count" + callbacks.getRegisteredCallbackCount());
    }

    protected void requestProcessClose(int sessionId) {
        // Empty block: it only waits for any handleIntent holding launchLock to finish.
        synchronized (launchLock) {
            Logger2.debug("SessionManagerMaster", "requestForProcessClose: Wait for LaunchIca to complete if available");
        }
        Logger2.debug("SessionManagerMaster", "Requesting for Session Process close pid" + sessionId);
        // The session id is compared against process pids, so callers must pass a pid here.
        final int pid = sessionId;
        AndroidUtil.notifyCallbacks(callbacks, new BinderFilter() {
            @Override
            public boolean accept(Object callBack, Object cookie) {
                ProcessInfo info = (ProcessInfo) cookie;
                if (info.getPid() == pid) {
                    AlraDexNotifier processHandler = (AlraDexNotifier) callBack;
                    try {
                        Logger2.debug("SessionManagerMaster", "Process requesting close Session process :" + info.getProcessName());
                        processHandler.onProcessState(0);
                    } catch (RemoteException e) {
                        Logger2.error("SessionManagerMaster", "Error message : " + Logger2.getStackTraceString(e));

                    }

                    return false;
                }
                return true;
            }
        });
    }

    protected boolean sendEventToProcess(int sessionId, Bundle data) {
        // -1 and -2 match the unassigned session id and the not-found result of
        // findProcessIdForSession.
        if (sessionId == -1 || sessionId == -2) {
            return false;
        }

        final int pid = sessionId;
        final Bundle extras = data;
        AndroidUtil.notifyCallbacks(callbacks, new BinderFilter() {
            @Override
            public boolean accept(Object callBack, Object cookie) {
                try {
                    ProcessInfo info = (ProcessInfo) cookie;
                    AlraDexNotifier processHandler = (AlraDexNotifier) callBack;
                    if (info.getPid() != pid) {
                        return true;
                    }

                    Logger2.debug("SessionManagerMaster", "Process requesting close Session process :" + info.getProcessName());
                    processHandler.onProcessData(extras);
                    return false;
                } catch (Exception ex) {

                }
                // Any exception also stops the walk.
                return false;

            }
        });
        // Returns true even when no process matched.
        return true;

    }

    public int terminateAllSessions() {
        synchronized (launchLock) {

            Logger2.debug("SessionManagerMaster", "terminateAllSessions: Wait for LaunchIca to complete if available");
        }

        Logger2.debug("SessionManagerMaster", "Requesting for Session Process close for all Session");
        AndroidUtil.notifyCallbacks(callbacks, new BinderFilter() {
            @Override
            public boolean accept(Object callBack, Object cookie) {
                ProcessInfo info = (ProcessInfo) cookie;
                AlraDexNotifier processHandler = (AlraDexNotifier) callBack;
                try {
                    Logger2.debug("SessionManagerMaster", "Process requesting close Session process :" + info.getProcessName());
                    processHandler.onProcessState(2);
                } catch (RemoteException e) {
                    Logger2.error("SessionManagerMaster", "Error message : " + Logger2.getStackTraceString(e));

                }
                // Returning true keeps the walk going so every registered process gets state 2.
                return true;
            }
        });
        return 0;

    }
}
