/*
 * Answers requests for queued session information. While a router is attached, a request naming
 * SessionInfoEvent gets back every event held in SessionInfoRegistry, wrapped in a
 * SessionInfoQueue and sent to the request's sequence number.
 */
package session.events;

import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.RetrieveQueueEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoQueue;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoRegistry;

import events.EventHandler;
import events.EventRouter;

public class RetrieveQueueEventHandler implements EventHandler<RetrieveQueueEvent> {
    private EventRouter router;

    /**
     * Order 0 attaches and order 1 detaches; any other order is ignored.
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
    public boolean handle(RetrieveQueueEvent event) throws ClassNotFoundException {
        synchronized (this) {
            if (this.router == null) {
                return false;
            }

            Class<?> c = Class.forName(event.getEventClassName());
            String className = c.getSimpleName();
            switch (className) {
                case "SessionInfoEvent": {
                    // The array is sized from the registry before the values are copied in
                    // iteration order, and an empty registry sends an empty queue.
                    SessionInfoEvent[] sessionEventQ = new SessionInfoEvent[SessionInfoRegistry.getRegistry().size()];
                    int i = 0;
                    for (SessionInfoRegistry sir : SessionInfoRegistry.getRegistry().values()) {
                        sessionEventQ[i++] = sir.getEvent();
                    }
                    // The reply goes through the attached router to the requester's sequence
                    // number.
                    this.router.sendEvent(event.getSequenceNumber(), new SessionInfoQueue(sessionEventQ));
                    break;
                }
                default:
                    break;
            }
        }

        // Returns false on every path.
        return false;
    }
}
