package events;

/** Told once the rapid scan feature turns out to be enabled for the session. */
public interface BriroTiaEnabledEvent {
    void onEnabled();
}
