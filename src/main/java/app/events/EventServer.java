/*
 * Keeps the master-side singleton that receives events, filters the control messages and records
 * which process handles which event types. The constructor adds filters for meta-info,
 * retrieve-queue and session-info events and a catch-all handler under BaseEvent to the shared
 * registry. Every event accepted by dispatch goes to that catch-all handler. registerEventType
 * builds a per-process list of types, and getProcessIds queries it. Handler registration follows
 * the same pending scheme as the client, driven by router states 0 and 1, but sends no meta-info
 * message.
 */
package app.events;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.MetaInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.RetrieveQueueEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoEvent;
import com.pelvaro.client.sessionmanager.sessionManagerMaster.SessionManagerCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.logging2.Logger2;
import events.EventListener;
import events.EventRouter;
import events.SessionMonitor;
import events.EventTarget;
import session.events.MetaInfoEventHandler;
import session.events.RetrieveQueueEventHandler;
import session.events.SessionEventDispatcher;
import session.events.SessionInfoEventHandler;

public class EventServer implements SessionMonitor {
    private final SessionManagerCore sessionManager;
    private EventRegistry registry;
    private EventDispatcher dispatcher;
    /**
     * Process id to the event types it registered, filled only by registerEventType.
     */
    private Map<Integer, ArrayList<Class<? extends EventTarget>>> eventTypesByProcess;
    /**
     * Handlers registered while no router is stored, flushed on state 0.
     */
    private Map<Class<? extends EventTarget>, EventListener<? extends EventTarget>> handlers;
    /**
     * Non-null only between state 0 and state 1.
     */
    private EventRouter sender;
    private int state = 1;

    public static EventServer getInstance() {
        return ServerHolder.instance;
    }

    private void registerOnce(Class type, EventListener eventHandler) {
        registerHandler(type, eventHandler);
        this.handlers.remove(type);
    }

    /**
     * Raw types; the process is added once if its list contains the class, so each id appears at
     * most once per query.
     */
    private static void addProcessIfRegistered(Class type, ArrayList processIds, Integer processId, ArrayList eventTypes) {
        if (eventTypes.contains(type)) {
            processIds.add(processId);
        }
    }

    @Override
    public void setRouter(int newState, EventRouter router) {
        synchronized (this) {
            // Existing handlers and filters hear the new state before the pending ones are
            // registered.
            this.dispatcher.notifyState(newState, router);
            this.state = newState;
            if (newState == 0) {
                this.sender = router;
                registerPendingHandlers();
            } else if (newState == 1) {
                this.sender = null;
            }
        }
    }

    @Override
    public List<EventListener> getHandlerList() {
        return this.registry.getHandlerList();
    }

    @Override
    public <E extends EventTarget> void dispatchEvent(E e) {
        try {
            dispatch(e);
        } catch (ClassNotFoundException ex) {
            Logger2.error("EventServer", "Error message : " + Logger2.describe(ex));
        }
    }

    @Override
    public void registerHandler(Class<?> type, EventListener eventHandler) {
        synchronized (this) {
            if (this.sender != null) {
                this.registry.registerHandler((Class) type, eventHandler);
                // No meta-info message is sent here, unlike the client.
                eventHandler.setRouter(this.state, this.sender);
            } else {
                this.handlers.put((Class) type, eventHandler);
            }
        }
    }

    public void registerPendingHandlers() {
        this.handlers.forEach((cls, eventHandler) -> registerOnce(cls, eventHandler));
    }

    // Meta-info, session-info and retrieve-queue events pass only if their filter allows them; all others pass.
    public <E extends EventTarget> void dispatch(E e) throws ClassNotFoundException {
        BaseEvent baseEvent = (BaseEvent) e;
        // Matches on simple class names: the three control types must pass allowEvent, and every
        // other type skips it. For example, a meta-info event its filter rejects is dropped, while
        // any other event goes straight through.
        if ((!baseEvent.getType().getSimpleName().equals(MetaInfoEvent.class.getSimpleName()) && !baseEvent.getType().getSimpleName().equals(SessionInfoEvent.class.getSimpleName()) && !baseEvent.getType().getSimpleName().equals(RetrieveQueueEvent.class.getSimpleName())) || this.dispatcher.allowEvent(e)) {
            // The handler under BaseEvent receives every accepted event, whatever its type.
            this.dispatcher.dispatchBase(baseEvent);
        }
    }

    public ArrayList<Integer> getProcessIds(Class<? extends EventTarget> cls) {
        ArrayList<Integer> processIds = new ArrayList<>();
        // The result order follows map iteration, so callers should not rely on it.
        this.eventTypesByProcess.forEach((processId, eventTypes) -> addProcessIfRegistered(cls, processIds, processId, eventTypes));
        return processIds;
    }

    public void attach() {
        this.sessionManager.addDataListener(this);
    }

    public void registerEventType(int processId, Class<? extends EventTarget> type) {
        // Three cases: the first type creates the process's list, a repeated type is logged and
        // ignored, and a new type is appended. Registering (7, A) twice leaves process 7 with [A].
        if (this.eventTypesByProcess.get(Integer.valueOf(processId)) == null) {
            this.eventTypesByProcess.put(Integer.valueOf(processId), new ArrayList<>(Arrays.asList(type)));
        } else if (this.eventTypesByProcess.get(Integer.valueOf(processId)).contains(type)) {
            Logger2.info("EventServer", "registerEvent: Ignoring to Register EventType: " + type + " for ProcessId: " + processId + " as it's already registered");
            return;
        } else {
            this.eventTypesByProcess.get(Integer.valueOf(processId)).add(type);
        }
        Logger2.info("EventServer", "registerEvent: EventType: " + type + " for ProcessId: " + processId + " registered");
    }

    private EventServer(EventRegistry registry, EventDispatcher dispatcher, SessionManagerCore sessionManager) {
        this.registry = registry;
        this.dispatcher = dispatcher;
        this.eventTypesByProcess = new ConcurrentHashMap<>();
        this.handlers = new ConcurrentHashMap<>();
        // These go into the shared registry, where the first registration per class wins, so they
        // take effect only if nothing claimed these classes earlier.
        registry.registerFilter(MetaInfoEvent.class, new MetaInfoEventHandler());
        registry.registerFilter(RetrieveQueueEvent.class, new RetrieveQueueEventHandler());
        registry.registerHandler(BaseEvent.class, new SessionEventDispatcher());
        registry.registerFilter(SessionInfoEvent.class, new SessionInfoEventHandler());
        this.sessionManager = sessionManager;
    }

    private static class ServerHolder {
        /**
         * Builds the instance with the shared registry, dispatcher and session core on the first
         * getInstance call.
         */
        static final EventServer instance = new EventServer(EventRegistry.getInstance(), EventDispatcher.getInstance(), SessionManagerCore.getInstance());

        private ServerHolder() {
        }
    }
}
