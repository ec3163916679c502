/*
 * Keeps one SessionInfoEvent per session id in a process-wide concurrent map and merges later
 * events for the same session into the stored one.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionInfoRegistry {
    private static Map<Integer, SessionInfoRegistry> registry = new ConcurrentHashMap<>();
    private final SessionInfoEvent event;

    private SessionInfoRegistry(SessionInfoEvent event) {
        this.event = event;
    }

    public static void register(SessionInfoEvent event) {
        // The first event for a session id is stored as the very object passed in. Later events
        // only overwrite that object's fields where they are non-null, so an event that carries
        // just a new name keeps the stored command type and params.
        SessionInfoRegistry registeredEvent = registry.get(event.getSessionId());

        if (registeredEvent == null) {
            registry.put(event.getSessionId(), new SessionInfoRegistry(event));
        } else {
            // update registry
            if (event.getCommandType() != null) {
                registeredEvent.getEvent().setCommandType(event.getCommandType());
            }
            if (event.getSessionParams() != null) {
                registeredEvent.getEvent().setSessionParams(event.getSessionParams());
            }
            if (event.getSessionName() != null) {
                registeredEvent.getEvent().setSessionName(event.getSessionName());
            }
        }


    }

    public static Map<Integer, SessionInfoRegistry> getRegistry() {
        return registry;
    }

    public SessionInfoEvent getEvent() {
        return event;
    }


}
