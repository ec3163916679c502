/*
 * Holds one process-wide pair of concurrent maps keyed by event class: one of listeners, one of
 * filters. For each class the first registration wins; later attempts are logged and ignored. The
 * list getters return snapshot copies. The map getters return the live maps that the dispatcher
 * reads on each lookup.
 */
package app.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.logging2.Logger2;
import events.EventHandler;
import events.EventListener;
import events.EventTarget;

public class EventRegistry {
    /**
     * Event class to its handler; at most one per class.
     */
    private Map<Class<? extends EventTarget>, EventListener<? extends EventTarget>> handlers = new ConcurrentHashMap<>();
    /**
     * Event class to its filter, which decides whether an event of that class may pass.
     */
    private Map<Class<? extends EventTarget>, EventHandler<? extends EventTarget>> filters = new ConcurrentHashMap<>();

    public static EventRegistry getInstance() {
        return RegistryHolder.instance;
    }

    public List<EventListener> getHandlerList() {
        // A new list each call, so callers can iterate while registrations continue.
        return new ArrayList<>(handlers.values());
    }

    public Map<Class<? extends EventTarget>, EventListener<? extends EventTarget>> getHandlerMap() {
        // The live map, not a copy: changes made by a caller affect later lookups.
        return handlers;
    }

    public List<EventHandler> getFilterList() {
        return new ArrayList<>(filters.values());
    }

    public Map<Class<? extends EventTarget>, EventHandler<? extends EventTarget>> getFilterMap() {
        return filters;
    }

    public <E extends EventTarget> void registerHandler(Class<? extends EventTarget> cls, EventListener<E> eventHandler) {
        // First registration for a class wins; a later handler for the same class leaves the
        // stored one in place.
        if (handlers.get(cls) == null) {
            handlers.put(cls, eventHandler);
            Logger2.info("EventManager", "registerHandler: Handler Registration for Class Type: " + cls.getSimpleName());
            return;
        }
        Logger2.info("EventManager", "registerHandler: Ignoring Handler Registration for Class Type: " + cls.getSimpleName() + " : as it's already registered.");
    }

    public <E extends EventTarget> void registerFilter(Class<? extends EventTarget> cls, EventHandler<E> eventFilter) {
        // Same first-wins rule as for handlers.
        if (filters.get(cls) == null) {
            filters.put(cls, eventFilter);
            Logger2.info("EventManager", "registerHandler: Handler Registration for Class Type: " + cls.getSimpleName());
            return;
        }
        Logger2.info("EventManager", "registerHandler: Ignoring Handler Registration for Class Type: " + cls.getSimpleName() + " : as it's already registered.");
    }

    private EventRegistry() {
    }

    private static class RegistryHolder {
        static final EventRegistry instance = new EventRegistry();

        private RegistryHolder() {
        }
    }
}
