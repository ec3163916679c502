/*
 * Bundles an array of SessionInfoEvent objects into one parcelable event, so they cross a process
 * boundary together after the base event fields.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

import java.util.Arrays;

/**
 * hold all the SessionInfoEvents.
 */
public class SessionInfoQueue extends BaseEvent {

    public static final Creator<SessionInfoQueue> CREATOR = new Creator<SessionInfoQueue>() {
        @Override
        public SessionInfoQueue createFromParcel(Parcel in) {
            return new SessionInfoQueue(in);
        }

        @Override
        public SessionInfoQueue[] newArray(int size) {
            return new SessionInfoQueue[size];
        }
    };
    private SessionInfoEvent[] events;

    protected SessionInfoQueue(Parcel in) {
        super(in);
        // Passing the SessionInfoEvent class loader lets the parcel recreate the element type; a
        // null array written on the other side comes back as null here.
        Parcelable[] parcelables = in.readParcelableArray(SessionInfoEvent.class.getClassLoader());
        // the parcel returns a Parcelable[], so copy it into a typed array
        events = parcelables == null ? null : Arrays.copyOf(parcelables, parcelables.length, SessionInfoEvent[].class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Element flags are always 0, whatever flags this method receives.
        dest.writeParcelableArray(events, 0);
    }

    public SessionInfoQueue(SessionInfoEvent[] events) {
        super(SessionInfoQueue.class.getName());
        this.events = events;
    }


    @Override
    public int describeContents() {
        return 0;
    }
}
