/*
 * Parcelable event telling a session process to terminate the app, carrying an exit code after the
 * base event fields.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import android.os.Parcel;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

/**
 * Send a message to the session process that the app should be terminate
 */

public class TerminateAppEvent extends BaseEvent {
    /**
     * Defaults to 0 and is otherwise set only from an incoming parcel.
     */
    private int exitCode=0;

    public TerminateAppEvent(Parcel in) {
        super(in);
        exitCode=in.readInt();
    }
    public static final Creator<TerminateAppEvent> CREATOR = new Creator<TerminateAppEvent>() {
        @Override
        public TerminateAppEvent createFromParcel(Parcel in) {
            return new TerminateAppEvent(in);
        }

        @Override
        public TerminateAppEvent[] newArray(int size) {
            return new TerminateAppEvent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        // Appended after the base fields, the position from which the Parcel constructor reads it.
        dest.writeInt(exitCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
