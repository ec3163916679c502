/*
 * Forwards session events to processes through a router that can be attached and detached at
 * runtime. Each event goes to one process chosen from its fields, or to every registered process
 * for its target class. Routing and router changes share the instance lock, so a detach cannot
 * happen mid-dispatch.
 */
package session.events;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

import app.events.EventServer;

import events.EventListener;
import events.EventRouter;

import events.EventTarget;

public class SessionEventDispatcher implements EventListener<BaseEvent> {
    private EventRouter handler;

    @Override
    public void setRouter(int order, EventRouter router) {
        synchronized (this) {
            // 0 attaches the router, 1 detaches it, and any other value leaves it unchanged.
            if (order == 0) {
                this.handler = router;
            } else if (order == 1) {
                this.handler = null;
            }
        }
    }

    @Override
    public void dispatch(BaseEvent event) throws ClassNotFoundException {
        synchronized (this) {
            if (this.handler == null) {
                return;
            }
            // A session id picks that session's process; otherwise the result code serves as the
            // process id; otherwise the event is broadcast.
            if (event.hasSessionId()) {
                this.handler.sendEvent(this.handler.findProcessIdForSession(event.getSessionId()), event);
            } else if (event.hasResultCode()) {
                this.handler.sendEvent(event.getResultCode(), event);
            } else {
                // A class name that cannot be loaded throws ClassNotFoundException out of
                // dispatch.
                Class<? extends EventTarget> c =
                    (Class<? extends EventTarget>) Class.forName(event.getEventClassName());
                EventServer server = EventServer.getInstance();
                server.getProcessIds(c).stream()
                    .filter(id -> isOtherTarget(event, id))
                    .forEach(id -> dispatchToTarget(event, id));
            }
        }
    }

    private static boolean isOtherTarget(BaseEvent event, Integer processId) {
        // The broadcast skips the process whose id equals the event's sequence number.
        return processId.intValue() != event.getSequenceNumber();
    }

    private void dispatchToTarget(BaseEvent event, Integer processId) {
        this.handler.sendEvent(processId, event);
    }
}
