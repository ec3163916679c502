package events;

/**
 * Filters the events of one type on the master side: handle answers whether the event goes on.
 */
public interface EventHandler<E extends EventTarget> {
    void setRouter(int state, EventRouter router);

    boolean handle(E event) throws ClassNotFoundException;
}
