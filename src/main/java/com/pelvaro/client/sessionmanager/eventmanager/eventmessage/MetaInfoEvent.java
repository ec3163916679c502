package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import android.os.Parcel;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

import events.EventTarget;

/**
 * wrap the class type of the event in the queue.
 */

public class MetaInfoEvent extends BaseEvent {
    private String targetClassName;

    public static final Creator<MetaInfoEvent> CREATOR = new Creator<MetaInfoEvent>() {
        @Override
        public MetaInfoEvent createFromParcel(Parcel in) {
            return new MetaInfoEvent(in);
        }

        @Override
        public MetaInfoEvent[] newArray(int size) {
            return new MetaInfoEvent[size];
        }
    };

    /**
     * The base event name is always MetaInfoEvent; the class being described is kept separately as
     * targetClassName.
     */
    public MetaInfoEvent(Class<? extends EventTarget> targetClass) {
        super(MetaInfoEvent.class.getName());
        targetClassName = targetClass.getName();
    }

    /**
     * Reads the base fields first, then targetClassName, mirroring writeToParcel.
     */
    protected MetaInfoEvent(Parcel in) {
        super(in);
        targetClassName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * retrieves the name of the event for which the message is specifying meta info
     *
     * @return the name of the event.
     */
    public String getEventClassName() {
        return targetClassName;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.targetClassName);
    }
}
