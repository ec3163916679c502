/*
 * Defines the callback type enum and one Parcelable event class per type, each wrapping a window
 * id, host id, name or icon. Each class writes its fields to a Parcel in a fixed order, and its
 * package-private Parcel constructor reads them back in that same order. Each CREATOR hands
 * incoming parcels to that constructor. Each describeContents returns 0.
 */
package com.pelvaro.client.module.vd.twi.callbacks;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Single Class to store all the Callback classes used in TWI framework
 */
public class SeamlessVCCallbackClasses {
    /**
     * Enum that defines the possible Seamless callback types currently
     * and there should be a representation of each of these callback types with ISeamlessVDCallbacks interface methods
     */
    public enum CallbackType {CHANGE_ICON, CHANGE_WINDOW_NAME, CHANGE_SERVER_NAME, CLOSE_WINDOW, CREATE_WINDOW}

    /**
     * Class representation of CREATE_WINDOW callback
     */
    public static class CreateWindow implements Parcelable{
        /**
         * 64-bit id of the newly created window, set once by a constructor and never changed.
         */
        private long windowId;

        /**
         * Reads the single long written by writeToParcel; the field order here and there must stay
         * identical.
         */
        CreateWindow (Parcel in) {
            this.windowId = in.readLong();
        }

        public long getWindowId() {
            return windowId;
        }

        @Override
        public int describeContents() {
            // 0 declares that the parcel carries no special objects such as file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The flags argument is not used because a long needs no special handling.
            parcel.writeLong(windowId);
        }

        /**
         * Android's Parcelable mechanism looks up this static CREATOR to rebuild instances;
         * newArray only allocates an array of nulls.
         */
        public static final Creator<CreateWindow> CREATOR = new Creator<CreateWindow>() {
            @Override
            public CreateWindow createFromParcel(Parcel in) {
                return new CreateWindow(in);
            }

            @Override
            public CreateWindow[] newArray(int size) {
                return new CreateWindow[size];
            }
        };

        public CreateWindow(long windowId) {
            this.windowId = windowId;
        }
    }

    /**
     * Class representation of CLOSE_WINDOW callback
     */
    public static class CloseWindow implements Parcelable{
        /**
         * Id of the window that was closed, set once by a constructor.
         */
        private long windowId;

        /**
         * Mirrors writeToParcel by reading exactly one long.
         */
        CloseWindow (Parcel in) {
            this.windowId = in.readLong();
        }

        public long getWindowId() {
            return windowId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes only the id, so the parcel layout is the same as CreateWindow's.
            parcel.writeLong(windowId);
        }

        public static final Creator<CloseWindow> CREATOR = new Creator<CloseWindow>() {
            @Override
            public CloseWindow createFromParcel(Parcel in) {
                return new CloseWindow(in);
            }

            @Override
            public CloseWindow[] newArray(int size) {
                return new CloseWindow[size];
            }
        };

        public CloseWindow(long windowId) {
            this.windowId = windowId;
        }
    }

    /**
     * Class representation of CHANGE_SERVER_NAME callback
     */
    public static class ChangeServerName implements Parcelable{
        /**
         * May be null; Parcel's writeString and readString carry null across unchanged.
         */
        private String serverName;

        ChangeServerName (Parcel in) {
            // Reads the one string that writeToParcel wrote.
            this.serverName = in.readString();
        }

        public String getServerName() {
            return serverName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(serverName);
        }

        public static final Creator<ChangeServerName> CREATOR = new Creator<ChangeServerName>() {
            @Override
            public ChangeServerName createFromParcel(Parcel in) {
                return new ChangeServerName(in);
            }

            @Override
            public ChangeServerName[] newArray(int size) {
                return new ChangeServerName[size];
            }
        };

        public ChangeServerName(String serverName) {
            this.serverName = serverName;
        }
    }

    /**
     * Class representation of CHANGE_WINDOW_NAME callback
     */
    public static class ChangeWindowName implements Parcelable{
        /**
         * Host window handle the new name belongs to.
         */
        private long hostId;
        private String windowName;

        /**
         * Reads hostId first and windowName second; swapping this order in either method would
         * misread the parcel.
         */
        ChangeWindowName (Parcel in) {
            this.hostId = in.readLong();
            this.windowName = in.readString();
        }

        public long getHostId() {
            return hostId;
        }

        public String getWindowName() {
            return this.windowName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Write order: hostId, then windowName, matching the Parcel constructor.
            parcel.writeLong(hostId);
            parcel.writeString(windowName);
        }

        public static final Creator<ChangeWindowName> CREATOR = new Creator<ChangeWindowName>() {
            @Override
            public ChangeWindowName createFromParcel(Parcel in) {
                return new ChangeWindowName(in);
            }

            @Override
            public ChangeWindowName[] newArray(int size) {
                return new ChangeWindowName[size];
            }
        };

        public ChangeWindowName(long hostId, String windowName) {
            this.hostId = hostId;
            this.windowName = windowName;
        }
    }

    /**
     * Class representation of CHANGE_ICON callback
     */
    public static class ChangeIcon implements Parcelable{
        /**
         * Icon for the host window; it may be null.
         */
        private long hostId;
        private Bitmap bitmap;

        ChangeIcon (Parcel in) {
            this.hostId = in.readLong();
            // Bitmap's class loader lets readParcelable rebuild the Bitmap that writeParcelable
            // stored; a null bitmap comes back as null.
            this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        }

        public long getHostId() {
            return hostId;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(hostId);
            // Passes the flags through to the Bitmap's own parcel writing.
            parcel.writeParcelable(bitmap, i);
        }

        public static final Creator<ChangeIcon> CREATOR = new Creator<ChangeIcon>() {
            @Override
            public ChangeIcon createFromParcel(Parcel in) {
                return new ChangeIcon(in);
            }

            @Override
            public ChangeIcon[] newArray(int size) {
                return new ChangeIcon[size];
            }
        };

        /**
         * Keeps the reference it is given rather than a copy of the bitmap.
         */
        public ChangeIcon(long hostId, Bitmap bitmap) {
            this.hostId = hostId;
            this.bitmap = bitmap;
        }
    }
}
