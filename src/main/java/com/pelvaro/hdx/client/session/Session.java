/*
 * Drives one remote session connection. A caller supplies profile, components, input chain,
 * handler and optional hosts through setters, then calls connect, which checks the required
 * pieces, builds the session stack and wires listeners, observers, virtual channels and input into
 * it before starting it. State changes from the stack pass through an inner listener that resets
 * the reconnect count on state 3, tears the stack down on state 0 or 5, may request an automatic
 * reconnect on 5, and then forwards the event to stateEvents. Display events from the stack reach
 * listeners added with addDisplayListener through displayEvents. Methods that need the stack throw
 * NotConnectedException while none exists.
 */
package com.pelvaro.hdx.client.session;

import android.content.Context;
import android.os.Handler;

import app.cas.events.CasEventHandler;
import app.input.InputChain;
import app.logging2.Logger2;
import logon.LogonDialogCallback;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.vd.multitouch.IMultitouchVirtualChannelHost;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;
import com.pelvaro.hdx.client.ObserverRelay;
import com.pelvaro.hdx.client.gui.GraphView;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.SessionStatsOverlay;
import com.pelvaro.hdx.client.gui.SessionUIConnector;
import com.pelvaro.hdx.client.gui.windowmanager.WindowManager;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.LocalizableException;
import geometry.DimSize;
import reconnect.ReconnectController;
import sessionservice.SessionManager;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class Session {
    private IcaSessionStack           stack;
    private PropertySource            profile;
    private SessionComponents         components;
    private AutoReconnector           reconnector;
    private InputChain                hidDispatcher;
    private Handler                   handler;
    private ReceiverViewActivity      activity;
    private LogonDialogCallback       clipboard;
    private ISensVirtualChannelHost   sensHost;
    private IMultitouchVirtualChannelHost multitouchHost;
    private ObserverRelay sizeListener;
    private SessionStatsOverlay uiHost;
    private GraphView uiHelper;

    /**
     * Upper bound on automatic reconnect requests, compared against reconnectAttempts in the
     * state-5 branch of connect.
     */
    private int                       maxReconnects;

    private LaunchStatusCallback      launchCallback = null;

    private long                      createdTime    = 0l;
    private long                      lastConnectTime= 0l;
    private Long                      sessionId      = 0l;

    private SessionStateDispatcher    stateEvents = new SessionStateDispatcher();
    private DisplayStateMulticaster   displayEvents = new DisplayStateMulticaster();

    private ObserverRelay             stateObservable =
            new ObserverRelay();

    /**
     * Set from the stack's observer notifications and cleared at teardown; volatile makes these
     * writes visible to other threads that read it.
     */
    private volatile boolean loggedOn = false;

    private boolean autoResume;
    private boolean autoStart   = true;
    private boolean allowReconnect = false;

    /**
     * Reconnect requests made since the stack last reported state 3.
     */
    private int reconnectAttempts         = 0;

    // window management
    private WindowManager windowManager = null;
    private SessionConfig config;

    private boolean isStateReady() {
        // Display state 2 from the stack counts as ready; with no stack the state reads as 0.
        return getState() == 2;
    }

    private void onLoggedOn(Observable session, Object arg){
        loggedOn = true;
    }

    private void observeStack(Observer observer) {
        stateObservable.addObserver(observer);
    }

    private void requireStack() throws NotConnectedException {
        if (stack == null) throw new NotConnectedException("Stack does not exist");
    }

    private int getState(){
        // The field is copied once, so a concurrent teardown that nulls it cannot cause a null
        // dereference between the check and the call.
        IcaSessionStack stack_copy = stack;
        return stack_copy == null ? 0 : stack_copy.getDisplayState();
    }

    private InstanceRegistry registry;

    public SessionConfig getConfig() {
        return config;
    }

    public String getSharingKey(){
        return profile.getProperty("SessionSharingKey");
    }

    public int getSessionState() {
        return stateEvents.getCurrentState();
    }

    public IcaSessionStack getStack(){
        return stack;
    }

    public IcaSessionStack getCurrentStack(){
        return stack;
    }

    public long getLastConnectTime(){
        return lastConnectTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public boolean hasStack(){
        return stack != null;
    }

    public boolean isLoggedOn(){
        IcaSessionStack ics = stack;
        // In ready state the stack's own readiness decides; otherwise the observer-set flag does.
        // With no stack getState gives 0, so the flag is returned.
        if (isStateReady()) {
            return ics == null ? false : ics.isReady();
        }
        return loggedOn;
    }

    public boolean isSharedSession() throws NotConnectedException {
        requireStack();
            return stack.isSslSecured();
    }

    /**
     * Returns the negated profile value when TWIDisableSessionSharing is set, and true when it is
     * absent.
     */
    public boolean isSessionSharingAllowed() {
        Boolean tmp = PropertySource.PropertyReader.getOptionalBoolean(profile,
                "TWIDisableSessionSharing");
        if (tmp != null)
            return !tmp.booleanValue();
        return true;
    }

    public void requestSharing(String url, String username, AppLaunchListener launchResultListener, boolean shadow)
            throws UnsupportedOperationException, NotConnectedException {
        requireStack();
        stack.launchApp(url, username, launchResultListener, shadow);
    }

    public void resetStack() throws UnsupportedOperationException, NotConnectedException {
        requireStack();
        stack.requestLogout();
    }

    public IcaSessionStack createStack(PropertySource profile, SessionComponents components,
                                       AutoReconnector reconnector, SessionConfig config)
            throws LocalizableException, ConnectCancelledException {
        return IcaSessionFactory.connect(profile, components, reconnector, this.config);
    }

    public void notifyDisconnected(){
        stateEvents.onStateChanged(
                new SessionStateEvent(this, 0)                          // Session state disconnected
        );
    }

    public void setActivity(ReceiverViewActivity activity) {
        this.activity = activity;
        config.setSessionActivity(activity);
        // Without touch the session's dialog queue shows its dialogs at once on this screen.
        if (!config.isTouchEnabled()) {
            windowManager.getDialogManager().setActivity(activity);
        }
    }


    public void setReconnector(AutoReconnector reconnector) {
        this.reconnector = reconnector;
    }

    public void setMaxReconnects(int maxReconnects) {
        this.maxReconnects = maxReconnects;
    }

    public void setComponents(SessionComponents components) {
        this.components = components;
    }

    public void setHidDispatcher(InputChain hidDispatcher) {
        // A null input chain is rejected here, and connect also requires one.
        if (hidDispatcher == null) {
            throw new IllegalArgumentException("HID Dispatcher cannot be null");
        }

        this.hidDispatcher = hidDispatcher;
        // With a live stack the chain is registered at once; otherwise connect registers it when
        // the stack is built.
        IcaSessionStack s = stack;
        if (s != null)
            s.registerHidDispatcher(hidDispatcher);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSessionId(Long sessionId){
        this.sessionId = sessionId;
    }

    public void setClipboard(LogonDialogCallback clipboard) {
        this.clipboard = clipboard;
    }

    public void setMultitouchHost(IMultitouchVirtualChannelHost multitouchHost) {
        this.multitouchHost = multitouchHost;
    }

    public void setProfile(PropertySource profile) {
        this.profile = profile;
    }

    public void setSizeListener(ObserverRelay sizeListener){
        this.sizeListener = sizeListener;
    }

    public void sendMessage(DimSize size, boolean withBroadcast) throws NotConnectedException {
        requireStack();
        this.stack.applyResolution(size, withBroadcast);
    }

    public void setSensHost(ISensVirtualChannelHost sensHost) {
        this.sensHost = sensHost;
    }

    public void setConnectedTime(long time){
        this.lastConnectTime = time;
    }

    public void setCreatedTime(long time){
        this.createdTime = time;
    }

    public void setLaunchCallback(LaunchStatusCallback launchCallback) {
        this.launchCallback = launchCallback;
    }

    public void setUiHosts(SessionStatsOverlay uiHost, GraphView uiHelper){
        this.uiHost = uiHost;
        this.uiHelper = uiHelper;
    }

    public void setAllowReconnect(boolean allowReconnect) {
        this.allowReconnect = allowReconnect;
    }

    public synchronized void addDisplayListener(DisplayStateListener listener) {
        displayEvents.addListener(listener);
    }

    public String toString() {
        // Falls back to Object's default string when the profile has no Address.
        return PropertySource.PropertyReader.getString(profile, "Address", super.toString());
    }

    public void connect() throws LocalizableException {
        Context context = SessionManager.getInstance().getContext();
        // A second connect while a stack exists throws; the stack becomes null again only in the
        // teardown below. Each missing required piece throws IllegalStateException with a short
        // name for that piece.
        if (stack != null)
            throw new IllegalStateException("stack");
        if (components == null)
            throw new IllegalStateException("display");
        if (profile == null)
            throw new IllegalStateException("profile");
        if (hidDispatcher == null)
            throw new IllegalStateException("input");
        if (handler == null)
            throw new IllegalStateException("handler");
        if (context == null)
            throw new IllegalStateException("context");

        PropertySource.PropertyReader.getBoolean(profile,
                PropertySource.PropertyReader.buildKey("user", "WFClient", "TransportReconnectEnabled"), true);

        // A default reconnector is built only when none was set, so setReconnector must come
        // before connect to take effect.
        if (reconnector == null)
            reconnector = new ReconnectController(this, profile, handler, context);

        stateEvents.onStateChanged(
                new SessionStateEvent(this, 1)                                   // Session state Pending
        );

        try {
            Logger2.beginTrace("LaunchEngineConnection","MakeICAStack");
            stack = createStack(profile, components, reconnector, config);
            Logger2.endTrace("LaunchEngineConnection","MakeICAStack");
            // Every listener, observer, channel and callback is attached before startSession at
            // the end of this block.
            stack.setLaunchInfo(this);
            stack.addDisplayListener(displayEvents);
            stack.addObserver(stateObservable);
            ObserverRelay o = sizeListener;
            if (o != null) {
                stack.addObserver(o);
            }
            stack.registerHidDispatcher(hidDispatcher);
            stack.attachContext(context,activity);
            stack.initializeMrVc(context);
            stack.initializeSensVc(context,sensHost);
            stack.initializeMtVc(multitouchHost);
            stack.setSmartCardField(allowReconnect);
            stack.setLogonCallback(clipboard);
            if (autoResume)
                stack.markReconnectRequested();
            stack.setStats(uiHost,uiHelper);
            // The inner class replaces this, so the event built below has the listener as its
            // source rather than the session.
            stack.addSessionListener(new SessionStateListener(){
                public void onStateChanged(SessionStateEvent event){
                    int state = event.getNewState();
                    // Resetting here makes the reconnect limit apply to consecutive failures only.
                    if (state == 3) {
                        reconnectAttempts = 0;
                    } else if (state == 0/*SESSION_DISCONNECTED*/
                            || state == 5) {
                        // A disconnect before any logon notification is reported as a logon
                        // failure.
                        if (state == 0/*SESSION_DISCONNECTED*/ && !loggedOn) {
                            CasEventHandler.getInstance().sendSessionManagerLaunch(
                                    "Error",
                                    "SessionManager.Launch.LogonFailed",
                                    "Session disconnected without completing login."
                            );
                        }

                        // Display listeners get a reset before the stack is detached.
                        DisplayStateEvent drop = new DisplayStateEvent(this, 0/*RESET*/);

                        displayEvents.dispatch(drop);
                        stack.releaseHid();
                        // Undoes the registrations made in connect; setting stack to null
                        // afterwards lets a later connect pass its stack check.
                        stack.removeObserver(stateObservable);

                        ObserverRelay o = sizeListener;

                        if (o != null) {
                            stack.removeObserver(o);
                        }

                        stack.removeDisplayListener(displayEvents);
                        stack.removeSessionListener(stateEvents);
                        stack = null;
                        loggedOn = false;

                        // The launch callback hears only state 0, not state 5.
                        if (state == 0/*SESSION_DISCONNECTED*/ && launchCallback != null) {
                            launchCallback.onStatus(0);
                        }

                        if (state == 5) {
                            if(config.getEngine().isAcrEnabled()) {
                                Logger2.info("Engine", "ACR Attempts: " + (reconnectAttempts + 1) + "/" + maxReconnects);
                                // Post-increment compares the old count: with maxReconnects 3,
                                // failures logged 1/3, 2/3 and 3/3 request a reconnect and the one
                                // logged 4/3 does not.
                                if (reconnectAttempts++ < maxReconnects) reconnector.requestReconnect();
                            } else { Logger2.info("Engine", "ACR is disabled by ReceiverViewActivity (OpenGL mode)"); }
                        }
                    }
                    // Forwarded after teardown, so state observers see the stack already gone.
                    stateEvents.onStateChanged(event);
                }
            });

            Logger2.beginTrace("LaunchEngineConnection","stack.startConnection");
            stack.startSession(autoStart);
            Logger2.endTrace("LaunchEngineConnection","stack.startConnection");

        } catch (ConnectCancelledException exc) {                      // User cancel
            // A user cancel publishes disconnected and returns normally, while any other
            // LocalizableException publishes disconnected and is rethrown.
            stateEvents.onStateChanged(
                    new SessionStateEvent(this,0)             // Session state disconnected
            );
        } catch (LocalizableException exc) {
            stateEvents.onStateChanged(
                    new SessionStateEvent(this, 0)                // Session state disconnected
            );
            throw exc;
        }
    }

    public void setUiEventListener(SessionUIConnector listener) {
    }

    public void disconnect() {
        // Does nothing without a stack; otherwise it publishes state 4, and teardown happens in
        // connect's listener once the stack reports state 0 or 5.
        if (stack == null)
            return;
        stateEvents.onStateChanged(new SessionStateEvent(this,4)); // Session state disconnecting
        stack.cancelConnect();
    }

    public InstanceRegistry getRegistry() {
        return registry;
    }

    public Session(){
        stateEvents.onStateChanged(
                new SessionStateEvent(this, 0)                 // Session state disconnected
        );
        // onLoggedOn ignores its arguments, so any notification relayed through stateObservable
        // marks the session logged on.
        observeStack((session, arg) -> onLoggedOn(session, arg));

        setCreatedTime(new Date().getTime());
        // Config must exist before registry.init, which reads getConfig, and before the window
        // manager that is given it.
        this.config = new SessionConfig();

        this.registry = new InstanceRegistry();
        this.registry.init(this);

        this.windowManager = new WindowManager(this.getConfig());
    }

    public long getSessionId() {
        // Unboxes the stored Long, which starts at 0.
        return sessionId;
    }

    public PropertySource getProfile() {
        return profile;
    }

}
