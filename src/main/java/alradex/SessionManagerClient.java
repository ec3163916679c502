/*
 * Gives callers a SessionMasterInterface. When SessionManager multiprocess mode is enabled, the
 * client starts and binds SMService. Otherwise it takes the binder from the in-process core.
 * getService(true) starts a bind, then blocks on bindLatch until connectionListener completes it
 * with the service. state moves from CLOSED to BINDING to BOUND, then to DISCONNECTED when the
 * connection is lost or dies. cleanup returns it to CLOSED and resets the latch. The connected
 * service is registered in callbackList, and its death reaches cleanup through
 * callbackDeathHandler. The listener hears about connects and some disconnects.
 */
package alradex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import app.android.AndroidUtil;
import app.logging2.Logger2;
import app.session2.SyncResult;
import com.pelvaro.client.sessionmanager.sessionManagerMaster.SMService;
import receiver.ipc.BinderCallback;
import receiver.ipc.ServiceConnectionListener;
import sessionservice.SessionManager;
import sessionservice.SessionMasterInterface;

public class SessionManagerClient {

    private Listener listener;
    private SessionMasterInterface service;
    /**
     * Holds one of the STATE_ values; getService binds only from CLOSED or DISCONNECTED.
     */
    private int state;
    static int STATE_CLOSED = 1;
    static int STATE_BINDING = 2;
    static int STATE_BOUND = 3;
    static int STATE_DISCONNECTED = 4;
    /**
     * Serves as the monitor that getService waits on, and also as the ready flag that the
     * connection callbacks complete with the service.
     */
    private SyncResult bindLatch;
    long smClientId;
    /**
     * The anonymous callbacks below use this to reach the outer instance, since this inside them
     * means the anonymous object.
     */
    private SessionManagerClient self;
    public SessionManagerClient() {
        service = null;
        self = this;
        bindLatch = new SyncResult();
        state = STATE_CLOSED;
    }

    public void cleanup() {
        SessionManager sessionManager = SessionManager.getInstance();
        // Unbinds only if a bind was started, so calling cleanup twice does no second unbind.
        if (state != STATE_CLOSED) {
            Logger2.debug("SMClientMasterChannel", "cleanup:closing Service smClientId :" + smClientId);
            AndroidUtil.unbindService(sessionManager.getApplication(), this.serviceConnection);
        } else {
            Logger2.debug("SMClientMasterChannel", "cleanup:  service already closed smClientId: " + smClientId);
        }
        service = null;
        state = STATE_CLOSED;
        // Resets the latch so the next getService(true) waits for a fresh connection instead of
        // seeing the old ready state.
        bindLatch.reset();
    }

    /**
     * Returns the cached service when there is one. If there is none and forceRebind is false, it
     * returns null without binding.
     */
    public SessionMasterInterface getService(boolean forceRebind) {
        SessionMasterInterface result = null;

        if (service != null) {
            result = service;
        } else if (!forceRebind) {
            result = null;
        } else {
            // Holding the latch monitor lets only one thread bind at a time, and it is required
            // for calling wait on the latch.
            synchronized (bindLatch) {
                Logger2.debug("SMClientMasterChannel", "Creating Service multiprocess" + SessionManager.isEnabled() + "smClientId: " + smClientId);
                if (SessionManager.isEnabled()) {
                    SessionManager sessionManager = SessionManager.getInstance();
                    final Intent intent = new Intent(sessionManager.getApplication(), SMService.class);
                    intent.putExtra("SMCLIENTID", smClientId);
                    // The service is started with a copy of the intent, and the original intent,
                    // carrying the same client id, is used for the bind.
                    AndroidUtil.startService(sessionManager.getApplication(), new Intent(intent));
                    // In BINDING or BOUND a bind is already in progress, so this caller only waits
                    // on the latch.
                    if (state == STATE_CLOSED || state == STATE_DISCONNECTED) {
                        state = STATE_BINDING;
                        AndroidUtil.bindService(sessionManager.getApplication(), intent, this.serviceConnection, 8);
                    }
                    // block until the service connection completes the latch
                    while (!bindLatch.getReady()) {
                        try {
                            // wait releases the monitor and wakes after at most 100 ms to recheck
                            // getReady, so the loop still ends if completion sends no notify.
                            bindLatch.wait(100);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and stops waiting. The method then
                            // returns whatever service holds at that moment, which may be null.
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception ex) {
                            Logger2.error("SMClientMasterChannel", "Error message : " +
                                    Logger2.getStackTrace(ex));
                        }
                    }
                } else {
                    if (service == null) {
                        // The core that the service would create on its start runs in this process.
                        SessionManager.getInstance().getSessionMaster();
                        service = (SessionMasterInterface) com.pelvaro.client.sessionmanager.sessionManagerMaster.SessionManagerCore.getBinder(null);
                    }
                    // Completing the latch here makes the in-process path look ready in the same
                    // way as a finished bind.
                    bindLatch.complete(0, service);
                }
                result = service;
            }
        }
        return result;
    }

    /**
     * Both callbacks clean up. Only notifyListenerWith, used when the death carries a cookie,
     * tells the listener first.
     */
    protected BinderCallback<SessionMasterInterface> callbackDeathHandler = new BinderCallback<SessionMasterInterface>() {
        @Override
        public <T> void notifyListener(T callBack) {
            Logger2.debug("SMClientMasterChannel", "onCallbackDied: Service closed smCientId:" + smClientId);
            self.cleanup();
        }

        @Override
        public <T> void notifyListenerWith(T callBack, Object cookie) {
            Logger2.debug("SMClientMasterChannel", "onCallbackDied: Service closed  smCientId:" + smClientId);
            if (listener != null) {
                listener.onDisconnected();
            }
            self.cleanup();
        }
    };

    /**
     * RemoteCallbackList reports when the process hosting a registered interface dies. Each
     * override keeps the base handling and then forwards to callbackDeathHandler.
     */
    private RemoteCallbackList<SessionMasterInterface> callbackList = new RemoteCallbackList<SessionMasterInterface>() {
        @Override
        public void onCallbackDied(SessionMasterInterface callback) {
            super.onCallbackDied(callback);
            callbackDeathHandler.notifyListener(callback);
        }

        @Override
        public void onCallbackDied(SessionMasterInterface callback, Object cookie) {
            super.onCallbackDied(callback, cookie);
            callbackDeathHandler.notifyListenerWith(callback, cookie);
        }
    };

    public ServiceConnectionListener connectionListener = new ServiceConnectionListener() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger2.debug("SMClientMasterChannel", "onServiceConnected smClientId: start" + smClientId);
            // The service is set and registered before the listener runs. The state becomes BOUND
            // and the latch completes last, which releases the thread waiting in getService.
            service = SessionMasterInterface.SessionMasterStub.asInterface(iBinder);
            callbackList.register(service);
            listener.onConnected(service);
            state = STATE_BOUND;
            bindLatch.complete(0, service);
            Logger2.debug("SMClientMasterChannel", "onServiceConnected smClientId:" + smClientId);
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
            Logger2.debug("SMClientMasterChannel", "onNullBinding smClientId: " + smClientId);
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            Logger2.debug("SMClientMasterChannel", "onBindingDied smClientId: " + smClientId);
            // Clearing service and leaving CLOSED/BINDING state makes the next getService(true)
            // bind again.
            state = STATE_DISCONNECTED;
            service = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger2.debug("SMClientMasterChannel", "onServiceDisconnected smClientId:" + smClientId);
            state = STATE_DISCONNECTED;
            // Waiters started after this point block until a new connection completes the latch.
            bindLatch.reset();
            if (listener != null) {
                listener.onDisconnected();
            }
            service = null;

        }
    };
    /**
     * Field initializers run in textual order, so connectionListener is already assigned when this
     * runs.
     */
    private ServiceConnection serviceConnection = AndroidUtil.createServiceConnection(connectionListener);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Should be set before getService so that the intent extra and the log lines carry the right
     * id.
     */
    public void setSmClientId(long smClientId) {
        this.smClientId = smClientId;
    }

    public interface Listener {
        void onDisconnected();

        void onConnected(SessionMasterInterface service);
    }
}
