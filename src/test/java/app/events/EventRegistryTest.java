package app.events;

import static org.junit.Assert.assertSame;

import events.EventListener;
import events.EventRouter;
import events.EventTarget;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventRegistryTest {
    static class Ping implements EventTarget {
        @Override
        public Class<? extends EventTarget> getType() {
            return Ping.class;
        }
    }

    static class Listener implements EventListener<Ping> {
        @Override
        public void setRouter(int state, EventRouter router) {
        }

        @Override
        public void dispatch(Ping event) {
        }
    }

    @Test
    public void firstHandlerRegisteredForATypeStays() {
        Listener first = new Listener();
        EventRegistry.getInstance().registerHandler(Ping.class, first);
        EventRegistry.getInstance().registerHandler(Ping.class, new Listener());

        assertSame(first, EventRegistry.getInstance().getHandlerMap().get(Ping.class));
    }
}
