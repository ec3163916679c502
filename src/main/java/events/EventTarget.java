package events;

/**
 * An event that crosses processes through the session manager; its type picks the handler.
 */
public interface EventTarget {
    Class<? extends EventTarget> getType();
}
