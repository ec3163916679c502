/*
 * Stores each SessionInfoEvent in SessionInfoRegistry while a router is attached, which is where
 * RetrieveQueueEventHandler reads them back.
 */
package session.events;

import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoEvent;
import com.pelvaro.client.sessionmanager.eventmanager.eventmessage.SessionInfoRegistry;

import events.EventHandler;
import events.EventRouter;

public class SessionInfoEventHandler implements EventHandler<SessionInfoEvent> {
    private EventRouter router;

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
    public boolean handle(SessionInfoEvent sessionEvent) throws ClassNotFoundException {
        synchronized (this) {
            // Without a router the event is not stored, yet true is still returned, unlike the
            // other handlers in this package.
            if (this.router == null) {
                return true;
            }

            SessionInfoRegistry.register(sessionEvent);
            return true;
        }
    }
}
