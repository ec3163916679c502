/*
 * Parcelable record for one USB device: its redirect state, numeric id, port detail, redirected
 * session id and name. The fields are volatile, so a write on one thread is seen by readers on
 * others. writeToParcel and the parcel constructor must keep the same field order, and that order
 * differs from the public constructor's argument order.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;

public class CtxUsbDevice implements Parcelable {
    private volatile USBRedirectState deviceState;
    private volatile int deviceId;
    private volatile String devicePortDetail;
    private volatile String redirectedSessionId;
    private volatile String usbDeviceName;

    public int getDeviceId() {
        return deviceId;
    }

    public String getDevicePortDetail() {
        return devicePortDetail;
    }

    public USBRedirectState getDeviceState() {
        return deviceState;
    }

    public String getRedirectedSessionId() {
        return redirectedSessionId;
    }

    public String getUsbDeviceName() {
        return usbDeviceName;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDevicePortDetail(String devicePortDetail) {
        this.devicePortDetail = devicePortDetail;
    }

    public void setDeviceState(USBRedirectState deviceState) {
        this.deviceState = deviceState;
    }

    public void setRedirectedSessionId(String redirectedSessionId) {
        this.redirectedSessionId = redirectedSessionId;
    }

    public void setUsbDeviceName(String usbDeviceName) {
        this.usbDeviceName = usbDeviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null state is written as -1 and any other state as its ordinal. For example, the third
        // enum constant is written as 2 and read back as values()[2], so both sides must agree on
        // the order of the USBRedirectState constants.
        dest.writeInt(deviceState == null ? -1 : deviceState.ordinal());
        dest.writeString(devicePortDetail);
        dest.writeString(redirectedSessionId);
        dest.writeString(usbDeviceName);
        dest.writeInt(deviceId);
    }

    public CtxUsbDevice(USBRedirectState deviceState, int deviceId, String devicePortDetail, String redirectedSessionId, String usbDeviceName) {
        this.deviceState = deviceState;
        this.deviceId = deviceId;
        this.devicePortDetail = devicePortDetail;
        this.redirectedSessionId = redirectedSessionId;
        this.usbDeviceName = usbDeviceName;
    }

    /**
     * Reached only through CREATOR, it reads in write order: state code, port detail, session id,
     * name, then id. A code other than -1 that lies outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    private CtxUsbDevice(Parcel in) {
        int tmpDeviceState = in.readInt();
        this.deviceState = tmpDeviceState == -1 ? null : USBRedirectState.values()[tmpDeviceState];
        this.devicePortDetail = in.readString();
        this.redirectedSessionId = in.readString();
        this.usbDeviceName = in.readString();
        this.deviceId = in.readInt();
    }

    public static final Parcelable.Creator<CtxUsbDevice> CREATOR = new Parcelable.Creator<CtxUsbDevice>() {
        @Override
        public CtxUsbDevice createFromParcel(Parcel source) {
            return new CtxUsbDevice(source);
        }

        @Override
        public CtxUsbDevice[] newArray(int size) {
            return new CtxUsbDevice[size];
        }
    };
}
