/*
 * Looks up handlers and filters in the shared registry on every call, so it sees registrations
 * made at any time. notifyState pushes a state and router to every registered handler and then to
 * every filter. dispatch picks the handler by event type, dispatchBase always uses the one stored
 * under BaseEvent, and allowEvent asks the type's filter for a verdict.
 */
package app.events;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

import events.EventHandler;
import events.EventListener;
import events.EventRouter;
import events.EventTarget;

class EventDispatcher {
    static EventDispatcher getInstance() {
        return DispatcherHolder.instance;
    }

    private static void notifyHandler(int processId, EventRouter eventRouter, EventListener eventHandler) {
        eventHandler.setRouter(processId, eventRouter);
    }

    private static void notifyServer(int processId, EventRouter eventRouter, EventHandler eventFilter) {
        eventFilter.setRouter(processId, eventRouter);
    }

    public <E extends EventTarget> void dispatch(E e) throws ClassNotFoundException {
        // An event whose type has no handler is dropped without logging.
        EventListener eventHandler = EventRegistry.getInstance().getHandlerMap().get(e.getType());
        if (eventHandler != null) {
            eventHandler.dispatch(e);
        }
    }

    public void notifyState(int processId, EventRouter eventRouter) {
        // The lists are copies, so a registration made during the notification is not notified in
        // this pass.
        EventRegistry.getInstance().getHandlerList().forEach(eventHandler -> notifyHandler(processId, eventRouter, eventHandler));
        EventRegistry.getInstance().getFilterList().forEach(eventFilter -> notifyServer(processId, eventRouter, eventFilter));
    }

    public <E extends EventTarget> void dispatchBase(E e) throws ClassNotFoundException {
        // Ignores the event's own type; the handler under BaseEvent receives every event passed
        // here.
        EventListener eventHandler = EventRegistry.getInstance().getHandlerMap().get(BaseEvent.class);
        if (eventHandler != null) {
            eventHandler.dispatch(e);
        }
    }

    public <E extends EventTarget> boolean allowEvent(E e) throws ClassNotFoundException {
        EventHandler eventFilter = EventRegistry.getInstance().getFilterMap().get(e.getType());
        if (eventFilter != null) {
            return eventFilter.handle(e);
        }
        // A type with no filter is always allowed.
        return true;
    }

    private static class DispatcherHolder {
        static final EventDispatcher instance = new EventDispatcher();

        private DispatcherHolder() {
        }
    }
}
