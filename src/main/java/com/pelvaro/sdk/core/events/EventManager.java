package com.pelvaro.sdk.core.events;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.sdk.core.api.CoreSdk.SdkEventListener;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages dispatching state change notifications.
 *
 */
public class EventManager {

    private static final Logger logger = Logger.getLogger("EventManager");

    /**
     * A single worker thread runs every publish and listener registration in submission order, so
     * the state snapshot comparisons never interleave.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    private final EventState state = new EventState();

    /**
     * Returns (a copy) of the current list of listeners.
     *
     * @return A copy of the listeners.
     */
    private synchronized List<ListenerEntry> getListeners() {
        // Copied under the lock so dispatch can iterate while other threads add or remove
        // listeners.
        return new ArrayList<ListenerEntry>(state.listeners);
    }

    /**
     * Puts correct value into bundle based on object type.
     *
     * @param data Bundle to propagate.
     * @param key Key of value.
     * @param value Value to propagate to data.
     */
    private static void putValue(Bundle data, String key, Object value) {
        // Types other than String, Integer, Long and Bundle are silently dropped, leaving the key
        // absent from the event.
        if (value instanceof String) {
            data.putString(key, (String) value);
        } else if (value instanceof Integer) {
            data.putInt(key, (int) value);
        } else if (value instanceof Long) {
            data.putLong(key, (long) value);
        } else if (value instanceof Bundle) {
            data.putBundle(key, (Bundle) value);
        }
    }

    /**
     * Compares two values, comparing nested bundles by their contents.
     *
     * @param a First value.
     * @param b Second value.
     * @return True if the values are equal.
     */
    private static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Bundle && b instanceof Bundle) {
            Bundle first = (Bundle) a;
            Bundle second = (Bundle) b;
            if (!first.keySet().equals(second.keySet())) {
                return false;
            }
            for (String key : first.keySet()) {
                if (!valuesEqual(first.get(key), second.get(key))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    private void dispatch(EventState data) {
        executor.submit(new NotifyTask(data));
    }

    private synchronized void addListeners(List<ListenerEntry> listeners) {
        state.listeners.addAll(listeners);
    }

    /**
     * Sends the event to listeners matching this eventId.
     *
     * @param listeners Listeners to send to.
     * @param eventUri Event URI to notify.
     * @param eventData Data to pass with event.
     */
    private void dispatchEvent(List<ListenerEntry> listeners, Uri eventUri, Bundle eventData) {
        for (ListenerEntry entry : listeners) {
            int matchCode = 0;
            // Entries built without an authority have no matcher and stay at 0, so they receive
            // every event.
            if (entry.matcher != null) {
                matchCode = entry.matcher.match(eventUri);
            }
            // Listeners without a matcher receive every event; 0 is the code registered for a matching URI
            if (matchCode == 0) {
                try {
                    entry.listener.onEvent(eventUri, eventData);
                } catch (Exception e) {
                    logger.error("Event Callback threw Exception", e);
                }
            }
        }
    }

    /**
     * Compares two snapshots to determine changes.
     *
     * @param listeners Listeners to notify.
     * @param id The event authority.
     * @param oldValues Latest snapshot.
     * @param newValues Incoming snapshot.
     */
    private void notifyValueChange(List<ListenerEntry> listeners, String id, Bundle oldValues, Bundle newValues) {

        // oldValues null means the id was never published; newValues null means it was published
        // with a null bundle.
        if (oldValues == null) { // Initial case
            Bundle removedData = new Bundle();
            removedData.putString("name", id);
            removedData.putBundle("newValue", newValues);
            sendEvent(listeners, id, "/initial/" + id, removedData);
        } else if (newValues == null) { // Deleted case
            Bundle addedData = new Bundle();
            addedData.putString("name", id);
            addedData.putBundle("oldValue", oldValues);
            sendEvent(listeners, id, "/deleted/" + id, addedData);
        } else {
            // Check existing keys for removed or changed values
            for (String key : oldValues.keySet()) {
                if (!newValues.containsKey(key)) {
                    Bundle removedData = new Bundle();
                    removedData.putString("name", key);
                    EventManager.putValue(removedData, "oldValue", oldValues.get(key));
                    sendEvent(listeners, id, "/removed/" + key, removedData);
                } else if (!valuesEqual(oldValues.get(key), newValues.get(key))) {
                    Bundle changedData = new Bundle();
                    changedData.putString("name", key);
                    EventManager.putValue(changedData, "oldValue", oldValues.get(key));
                    EventManager.putValue(changedData, "newValue", newValues.get(key));
                    sendEvent(listeners, id, "/changed/" + key, changedData);
                }
            }

            // Check incoming keys for added values
            for (String key : newValues.keySet()) {
                if (!oldValues.containsKey(key)) {
                    Bundle addedData = new Bundle();
                    addedData.putString("name", key);
                    EventManager.putValue(addedData, "newValue", newValues.get(key));
                    sendEvent(listeners, id, "/added/" + key, addedData);
                }
            }
        }
    }

    private void sendEvent(List<ListenerEntry> listeners, String name, String path, Bundle data) {
        Uri eventUri = new Uri.Builder().scheme("event").authority(name).path(path).build();
        dispatchEvent(listeners, eventUri, data);

    }

    /**
     * Iterates through the incoming map and notifies listeners of any change with current data
     *
     * @param listeners Listeners to notify.
     * @param current Current snapshot data.
     * @param update Incoming update data.
     */
    private void notifyMapChanges(List<ListenerEntry> listeners, Map<String, Bundle> current, Map<String, Bundle> update) {
        for (Map.Entry<String, Bundle> e : update.entrySet()) {
            // Only ids in the update are compared; ids absent from it produce no events.
            notifyValueChange(listeners, e.getKey(), current.get(e.getKey()), e.getValue());
        }
    }

    /**
     * Updates event data with new entries.
     *
     * @param data Incoming event data for updating.
     */
    private void updateEventData(EventState data) {
        // Iterate through all new events
        for (Map.Entry<String, Bundle> entry : data.events.entrySet()) {
            logger.debug1("Updating event data for " + entry.getKey());
            // The bundle is copied so later changes by the publisher do not alter the stored
            // snapshot; a null value is kept to mark the id as deleted.
            state.events.remove(entry.getKey());
            if (entry.getValue() != null) {
                state.events.put(entry.getKey(), new Bundle(entry.getValue()));
            } else {
                state.events.put(entry.getKey(), null);
            }
        }
    }

    /**
     * The bundle is copied before the hand-off because dispatch is asynchronous and the caller may
     * reuse it.
     */
    public void publish(String eventId, Bundle data) {
        if (eventId == null) {
            logger.error("Attempt to notify events with null authority or bundle");
            return;
        }

        EventState workingCopy = new EventState();
        if (data != null) {
            workingCopy.events.put(eventId, new Bundle(data));
        } else {
            workingCopy.events.put(eventId, null);
        }
        dispatch(workingCopy);
    }

    public void publishEvent(String authority, String cause) {
        Bundle bundle = null;
        if (cause != null) {
            bundle = new Bundle();
            bundle.putString("event", cause);
        }
        publish(authority, bundle);
    }

    /**
     * Publishes a list of keys in bundle format with a value of true.
     *
     * @param eventId the identifier of the publish listener
     * @param keys A list of keys.
     */
    public void publishKeys(String eventId, List<String> keys) {
        Bundle bundle = null;
        if (keys != null) {
            bundle = new Bundle();
            for (String key : keys) {
                bundle.putString(key, Boolean.toString(true));
            }
        }
        publish(eventId, bundle);
    }

    /**
     * Publishes a map to change keys and values.
     *
     * @param eventId the identifier of the publish listener
     * @param data The data to dispatch to listeners.
     */
    public void publishData(String eventId, Map<String, String> data) {
        Bundle bundle = null;
        if (data != null) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        publish(eventId, bundle);
    }

    /**
     * Adds a listener to receive store change notifications.
     *
     * @param listener Listener to add.
     * @return True if listener added, false if not.
     */
    public synchronized boolean addListener(SdkEventListener listener) {
        if (listener == null) {
            return false;
        }
        // The listener is not added directly; it goes through the worker queue, so it is
        // registered only after already queued publishes have run.
        EventState data = new EventState();
        boolean result = data.listeners.add(new ListenerEntry(listener));
        if (result) {
            dispatch(data);
        } else {
            logger.critical("Failed to add listener to list");
        }
        return result;
    }

    /**
     * Adds a listener to receive notifications for events matching the given authority and path.
     *
     * @param listener Listener to add.
     * @return True if listener added, false if not.
     */
    public synchronized boolean addUriListener(String authority, String path, SdkEventListener listener) {
        if (listener == null || authority == null) {
            return false;
        }
        EventState data = new EventState();
        boolean result = data.listeners.add(new ListenerEntry(authority, path, listener));
        if (result) {
            dispatch(data);
        } else {
            logger.critical("Failed to add listener to list");
        }
        return result;
    }

    /**
     * Removes a listener to receive store change notifications.
     *
     * @param listener Listener to remove.
     */
    public synchronized boolean removeListener(SdkEventListener listener) {
        // Acts on registered listeners only; a listener still queued from addListener is not yet
        // in state and will be added later regardless.
        boolean removed = false;
        ListIterator<ListenerEntry> iter = state.listeners.listIterator();
        while (iter.hasNext()) {
            ListenerEntry entry = iter.next();
            // Matched by identity, removing every entry for this listener, including URI-scoped
            // ones.
            if (entry.listener == listener) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Removes a listener registered for the given authority and path.
     *
     * @param listener Listener to remove.
     */
    public synchronized boolean removeUriListener(String authority, String path, SdkEventListener listener) {
        boolean removed = false;
        ListIterator<ListenerEntry> iter = state.listeners.listIterator();
        while (iter.hasNext()) {
            ListenerEntry entry = iter.next();
            if (entry.listener == listener && Objects.equals(authority, entry.authority) && Objects.equals(path, entry.path)) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static class EventState {
        public Map<String, Bundle> events = new HashMap<String, Bundle>();
        public List<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

        public EventState() {
        }
    }

    private static class ListenerEntry {
        String authority;
        String path;
        UriMatcher matcher;
        SdkEventListener listener;

        public ListenerEntry(SdkEventListener listener) {
            this.listener = listener;
        }

        public ListenerEntry(String authority, String path, SdkEventListener listener) {

            this.authority = authority;
            this.path = path;
            // The match code registered is 0, the value dispatchEvent treats as a hit; NO_MATCH is
            // -1.
            this.matcher = new UriMatcher(UriMatcher.NO_MATCH);
            this.listener = listener;
            this.matcher.addURI(authority, path, 0);
        }
    }

    private class NotifyTask implements Runnable {
        EventState data;

        public NotifyTask(EventState data) {
            this.data = data;
        }

        private void execute() {
            // The snapshot is taken before new listeners join, so they do not also receive this
            // update's diff events.
            List<ListenerEntry> listeners = getListeners();
            // Notify to add new propagated events
            notifyMapChanges(listeners, state.events, data.events);
            // Update event data
            updateEventData(data);

            if (!data.listeners.isEmpty()) {
                // Diffing against an empty map replays every known id to the new listeners as an
                // /initial/ event, which happens before they join the shared list.
                notifyMapChanges(data.listeners, new HashMap<String, Bundle>(), state.events);
                // Add new listeners last
                addListeners(data.listeners);
            }
        }

        @Override
        public void run() {
            execute();
        }
    }

}
