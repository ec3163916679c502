package events;

/**
 * Receives the events of one type; told of each change of the router's state first.
 */
public interface EventListener<E extends EventTarget> {
    void setRouter(int state, EventRouter router);

    void dispatch(E event) throws ClassNotFoundException;
}
