/*
 * Pixel format tag that travels through a Parcel as its ordinal int.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum PixelFormat implements Parcelable {
    H264, YUV;

    public static final Parcelable.Creator<PixelFormat> CREATOR = new Parcelable.Creator<PixelFormat>() {
        public PixelFormat createFromParcel(Parcel in) {
            final int idx = in.readInt();
            // Decoding indexes values() by the stored ordinal, so YUV is written as 1 and 1 reads
            // back as YUV; reordering the constants changes that mapping, and an out-of-range int
            // throws.
            return PixelFormat.values()[idx];
        }
        public PixelFormat[] newArray(int size) {
            return new PixelFormat[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
