/*
 * Describes a session change as a parcelable event: a command type (create, remove or update), a
 * session name and a parameter string. A new instance starts with all three null, and callers fill
 * them through the setters. SessionInfoRegistry treats a null field as "leave unchanged" when it
 * merges events.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import android.os.Parcel;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

public class SessionInfoEvent extends BaseEvent {
    public static final Creator<SessionInfoEvent> CREATOR = new Creator<SessionInfoEvent>() {
        @Override
        public SessionInfoEvent createFromParcel(Parcel in) {
            return new SessionInfoEvent(in);
        }

        @Override
        public SessionInfoEvent[] newArray(int size) {
            return new SessionInfoEvent[size];
        }
    };
    private CommandType commandType;
    private String sessionName;
    private String sessionParams;

    protected SessionInfoEvent(Parcel in) {
        super(in);
        // The enum travels as a Serializable, so it is read back with readSerializable and cast; a
        // null command type written by writeSerializable reads back as null.
        commandType = (CommandType) in.readSerializable();
        sessionName = in.readString();
        sessionParams = in.readString();
    }

    public SessionInfoEvent() {
        super(SessionInfoEvent.class.getName());
        this.commandType = null;
        this.sessionName = null;
        this.sessionParams = null;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSessionParams() {
        return sessionParams;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSessionParams(String sessionParams) {
        this.sessionParams = sessionParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields come first, then command type, name and params, which is the order the
        // Parcel constructor reads them in.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(commandType);
        dest.writeString(sessionName);
        dest.writeString(sessionParams);
    }

    public enum CommandType {CREATE, REMOVE, UPDATE}
}
