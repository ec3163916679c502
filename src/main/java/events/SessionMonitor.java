package events;

import java.util.List;

/**
 * One side's event hub (client or server), attached to the session manager's connection.
 */
public interface SessionMonitor {
    void setRouter(int state, EventRouter router);

    List<EventListener> getHandlerList();

    <E extends EventTarget> void dispatchEvent(E event);

    void registerHandler(Class<?> type, EventListener listener);
}
