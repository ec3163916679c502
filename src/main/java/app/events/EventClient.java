/*
 * Keeps one shared client that passes session state changes to event handlers and announces which
 * event types it handles. setRouter forwards each new state and router through the dispatcher to
 * every registered handler and filter. State 0 stores the router and registers any pending
 * handlers; state 1 clears it. Handlers registered while no router is stored wait in a local map.
 * With a router, each handler goes into the shared registry, gets the current state and router,
 * and triggers a meta-info message. Incoming events are dispatched by type, and a
 * ClassNotFoundException is logged.
 */
package app.events;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.MetaInfoEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.logging2.Logger2;
import app.session.SessionManagerClient;
import events.EventListener;
import events.EventRouter;
import events.SessionMonitor;
import events.EventTarget;

public class EventClient implements SessionMonitor {
    /**
     * The same registry and dispatcher singletons that EventServer builds on, so both sides see
     * one set of handlers and filters.
     */
    private final EventRegistry registry = EventRegistry.getInstance();
    private final EventDispatcher dispatcher = EventDispatcher.getInstance();
    /**
     * Non-null only after state 0 and until state 1; while null, registrations are parked in the
     * pending map.
     */
    private EventRouter session;
    /**
     * Starts at 1, the state in which no router is held.
     */
    private int state = 1;
    /**
     * Pending handlers keyed by event type; a second put for the same type while pending replaces
     * the first.
     */
    private Map<Class<? extends EventTarget>, EventListener<? extends EventTarget>> handlers = new ConcurrentHashMap<>();

    public static EventClient getInstance() {
        return EventClientHolder.instance;
    }

    /**
     * Goes through registerHandler so the entry is registered against the router now stored, then
     * is removed from the pending map.
     */
    private void registerOnce(Class cls, EventListener eventHandler) {
        registerHandler(cls, eventHandler);
        this.handlers.remove(cls);
    }

    @Override
    public void setRouter(int i, EventRouter eventRouter) {
        synchronized (this) {
            // Handlers and filters already in the registry learn the new state before the field
            // changes; pending handlers get it later through registerHandler.
            this.dispatcher.notifyState(i, eventRouter);
            this.state = i;
            if (i == 0) {
                this.session = eventRouter;
                // Runs under the same lock, so no other registration can interleave with the
                // flush.
                registerPendingHandlers();
            } else if (i == 1) {
                this.session = null;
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
            this.dispatcher.dispatch(e);
        } catch (ClassNotFoundException ex) {
            Logger2.error("EventClient", "Error message : " + Logger2.describe(ex));
        }
    }

    @Override
    public void registerHandler(Class<?> type, EventListener eventHandler) {
        synchronized (this) {
            if (this.session != null) {
                // The registry keeps only the first handler per type, but setRouter and the
                // meta-info message still run for a later duplicate.
                this.registry.registerHandler((Class) type, eventHandler);
                eventHandler.setRouter(this.state, this.session);
                sendMetaInfo((Class) type);
            } else {
                this.handlers.put((Class) type, eventHandler);
            }
        }
    }

    public void registerPendingHandlers() {
        // The lambda registers each pending handler and drops it from this map.
        this.handlers.forEach((cls, eventHandler) -> registerOnce(cls, eventHandler));
    }

    public void attach() {
        SessionManagerClient.getInstance().addMonitor(this);
    }

    /**
     * Does nothing while detached. Each message carries this process's id as its sequence number,
     * which the master registers the event type under and sends to, and is routed with target -1.
     */
    public void sendMetaInfo(Class<? extends EventTarget> cls) {
        if (this.session != null) {
            BaseEvent baseEvent = new MetaInfoEvent(cls);
            baseEvent.setSequenceNumber(this.session.getPid());
            this.session.sendEvent(-1, baseEvent);
        }
    }

    private EventClient() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that thread-safe.
     */
    private static class EventClientHolder {
        static final EventClient instance = new EventClient();

        private EventClientHolder() {
        }
    }
}
