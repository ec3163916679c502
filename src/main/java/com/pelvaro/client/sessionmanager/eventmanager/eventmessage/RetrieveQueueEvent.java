/*
 * Event that names one queue, carried across processes as the base event fields followed by a
 * queue name string.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import android.os.Parcel;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

/**
 * Retrieve a specific event queue
 */

public class RetrieveQueueEvent extends BaseEvent {
    public static final Creator<RetrieveQueueEvent> CREATOR = new Creator<RetrieveQueueEvent>() {
        @Override
        public RetrieveQueueEvent createFromParcel(Parcel in) {
            return new RetrieveQueueEvent(in);
        }

        @Override
        public RetrieveQueueEvent[] newArray(int size) {
            return new RetrieveQueueEvent[size];
        }
    };
    private String queueName;

    protected RetrieveQueueEvent(Parcel in) {
        super(in);
        queueName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Returns the queue name read from the parcel in place of the base class's stored class name.
     */
    public String getEventClassName() {
        return queueName;
    }

    /**
     * The queue name goes after the base fields, the same position from which the Parcel
     * constructor reads it.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.queueName);
    }
}
