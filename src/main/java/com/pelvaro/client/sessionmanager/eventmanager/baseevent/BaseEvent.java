/*
 * Carries the bookkeeping fields of an event passed between processes (a sequence number, a result
 * code, a session id and a class name) and writes them to and reads them from an Android Parcel.
 * The event subclasses in the eventmessage package call super.writeToParcel before writing their
 * own fields, and their Parcel constructors call super(in) first. As a result, these four fields
 * always lead the parcel in a fixed order.
 */
package com.pelvaro.client.sessionmanager.eventmanager.baseevent;

import android.os.Parcel;
import android.os.Parcelable;

import events.EventTarget;
import app.session2.ProcessUtils;

/**
 * wrap event with admin data
 */
public class BaseEvent implements EventTarget, Parcelable {
    /**
     * default result code when not used
     */
    public static final int INITIALIZED_RESULT_CODE = -2;

    /**
     * default session id before the session has been assigned
     */
    public static final int INITIALIZED_SESSION_ID = -1;
    /**
     * sequence number of the event, starts with the current process id
     */
    private int sequenceNumber;
    /**
     * result code
     */
    private int resultCode;
    /**
     * session id of the event
     */
    private int sessionId;

    private String eventClassName;

    public static final Creator<BaseEvent> CREATOR = new Creator<BaseEvent>() {
        @Override
        public BaseEvent createFromParcel(Parcel in) {
            return new BaseEvent(in);
        }

        @Override
        public BaseEvent[] newArray(int size) {
            return new BaseEvent[size];
        }
    };

    /**
     * A new event takes the current process id as its sequence number and both sentinel values, so
     * hasResultCode and hasSessionId return false for it.
     */
    public BaseEvent(String name) {
        sequenceNumber = ProcessUtils.getCurrentPid();
        resultCode = INITIALIZED_RESULT_CODE;
        sessionId = INITIALIZED_SESSION_ID;
        eventClassName = name;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getEventClassName() {
        return eventClassName;
    }

    public int getSessionId() {
        return sessionId;
    }


    public int getSequenceNumber() {
        return sequenceNumber;
    }


    public boolean hasResultCode() {
        return resultCode != INITIALIZED_RESULT_CODE;
    }


    /**
     * Returns the runtime class, so a subclass instance reports its own class rather than
     * BaseEvent.
     */
    public Class<? extends EventTarget> getType() {
        return this.getClass();
    }


    public boolean hasSessionId() {
        return sessionId != INITIALIZED_SESSION_ID;
    }


    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }


    public int describeContents() {
        return 0;
    }


    /**
     * The write order here must match the Parcel constructor below, because reading is positional;
     * reordering one side alone shifts every value, including those of subclass fields appended
     * after these.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sequenceNumber);
        dest.writeInt(resultCode);
        dest.writeInt(sessionId);
        dest.writeString(eventClassName);

    }

    protected BaseEvent(Parcel in) {
        sequenceNumber = in.readInt();
        resultCode = in.readInt();
        sessionId = in.readInt();
        eventClassName = in.readString();

    }
}
