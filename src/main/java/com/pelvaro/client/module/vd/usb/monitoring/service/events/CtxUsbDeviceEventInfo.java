/*
 * Carries one USB event, a device id and a port detail string across binder calls as a Parcelable.
 * writeToParcel writes the event ordinal (or -1 for none), then the id, then the string. The
 * private Parcel constructor, reached through CREATOR, reads them back in that same order, so the
 * two must change together. The binder stubs and proxies in this package send instances in both
 * directions.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.events;

import android.os.Parcel;
import android.os.Parcelable;

public class CtxUsbDeviceEventInfo implements Parcelable {
    /**
     * Used by the binder stubs to rebuild an event from incoming transaction data after they check
     * its presence flag.
     */
    public static final Parcelable.Creator<CtxUsbDeviceEventInfo> CREATOR = new Parcelable.Creator<CtxUsbDeviceEventInfo>() {
        @Override // android.os.Parcelable.Creator
        public CtxUsbDeviceEventInfo createFromParcel(Parcel parcel) {
            return new CtxUsbDeviceEventInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public CtxUsbDeviceEventInfo[] newArray(int size) {
            return new CtxUsbDeviceEventInfo[size];
        }
    };
    private CtxUsbDeviceEvent ctxUsbDeviceEvent;
    private int deviceId;
    private String devicePortDetail;

    @Override // android.os.Parcelable
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public CtxUsbDeviceEvent getCtxUsbDeviceEvent() {
        return this.ctxUsbDeviceEvent;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public String getDevicePortDetail() {
        return this.devicePortDetail;
    }

    public void readFromParcel(Parcel parcel) {
    }

    public void setCtxUsbDeviceEvent(CtxUsbDeviceEvent ctxUsbDeviceEvent) {
        this.ctxUsbDeviceEvent = ctxUsbDeviceEvent;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDevicePortDetail(String devicePortDetail) {
        this.devicePortDetail = devicePortDetail;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        CtxUsbDeviceEvent ctxUsbDeviceEvent = this.ctxUsbDeviceEvent;
        // -1 marks a missing event
        parcel.writeInt(ctxUsbDeviceEvent == null ? -1 : ctxUsbDeviceEvent.ordinal());
        // The id and port string follow the ordinal in fixed order, with no length or version
        // marker.
        parcel.writeInt(this.deviceId);
        parcel.writeString(this.devicePortDetail);
    }

    public CtxUsbDeviceEventInfo(CtxUsbDeviceEvent ctxUsbDeviceEvent, int deviceId, String devicePortDetail) {
        this.ctxUsbDeviceEvent = ctxUsbDeviceEvent;
        this.deviceId = deviceId;
        this.devicePortDetail = devicePortDetail;
    }

    /**
     * Private, so parcels are only decoded through CREATOR.
     */
    private CtxUsbDeviceEventInfo(Parcel parcel) {
        int eventOrdinal = parcel.readInt();
        // Any value other than -1 indexes values(), so both sides need the same constant list; for
        // example ordinal 2 decodes as USB_REDIRECTION_CANCELLED, and a value outside 0..16 throws
        // ArrayIndexOutOfBoundsException.
        this.ctxUsbDeviceEvent = eventOrdinal == -1 ? null : CtxUsbDeviceEvent.values()[eventOrdinal];
        this.deviceId = parcel.readInt();
        this.devicePortDetail = parcel.readString();
    }
}
