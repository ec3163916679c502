/*
 * Registers incoming event types with EventServer. Each MetaInfoEvent names an event class and a
 * sequence number, and while a router is attached the handler maps that number to one of three
 * known event classes.
 */
package session.events;

import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.MetaInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoQueue;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.TerminateAppEvent;

import app.events.EventServer;

import events.EventHandler;
import events.EventRouter;

public class MetaInfoEventHandler implements EventHandler<MetaInfoEvent> {
    private EventRouter router;

    /**
     * Order 0 attaches the router and order 1 detaches it; any other order value leaves it
     * unchanged.
     */
    @Override
    public void setRouter(int order, EventRouter router) {
        synchronized (this) {
            if (order == 0) {
                this.router = router;
            } else if (order == 1) {
                this.router = null;
            }
        }
    }

    @Override
    public boolean handle(MetaInfoEvent metaEvent) throws ClassNotFoundException {
        synchronized (this) {
            if (this.router == null) {
                return false;
            }

            int sequenceNumber = metaEvent.getSequenceNumber();
            // Class.forName throws ClassNotFoundException for an unknown name, and the exception
            // propagates to the caller.
            Class<?> clazz = Class.forName(metaEvent.getEventClassName());
            String className = clazz.getSimpleName();

            // Matching uses the simple name only, so the package is ignored; an unmatched name
            // registers nothing.
            switch (className) {
                case "SessionInfoEvent":
                    EventServer.getInstance()
                        .registerEventType(sequenceNumber, SessionInfoEvent.class);
                    break;
                case "SessionInfoQueue":
                    EventServer.getInstance()
                        .registerEventType(sequenceNumber, SessionInfoQueue.class);
                    break;
                case "TerminateAppEvent":
                    EventServer.getInstance()
                        .registerEventType(sequenceNumber, TerminateAppEvent.class);
                    break;
                default:
                    break;
            }

            // Returns false even after a registration.
            return false;
        }
    }
}
