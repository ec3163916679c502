package events;

import android.os.Parcelable;

/**
 * Carries events between the session manager's master process and the session processes.
 */
public interface EventRouter {
    /** Sends an event to the process with this id (-1: the master). */
    void sendEvent(int to, Parcelable data);

    /** The id of the process that holds the session, or -2 when none does. */
    int findProcessIdForSession(int sessionId);

    /** The id of this side's process, also the first sequence number of its events. */
    int getPid();
}
