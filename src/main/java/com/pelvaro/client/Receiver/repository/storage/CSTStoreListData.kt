/*
 * Holds a store URL, four integer access settings and a direct-ICA flag, and flattens them into an
 * Android Parcel and back.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.os.Parcel
import android.os.Parcelable

data class CSTStoreListData(
    val storeUrl: String?,
    var cdmAccess: Int,
    var microphoneAccess: Int,
    var locationAccess: Int,
    var cameraAccess: Int,
    val isDirectICAStore: Boolean
): Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other assigns every later value to the wrong field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(storeUrl)
        parcel.writeInt(cdmAccess)
        parcel.writeInt(microphoneAccess)
        parcel.writeInt(locationAccess)
        parcel.writeInt(cameraAccess)
        // The flag travels as a byte, 1 for true and 0 for false, and the reading constructor
        // treats any non-zero byte as true.
        parcel.writeByte(if (isDirectICAStore) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CSTStoreListData> {
        override fun createFromParcel(parcel: Parcel): CSTStoreListData {
            return CSTStoreListData(parcel)
        }

        override fun newArray(size: Int): Array<CSTStoreListData?> {
            return arrayOfNulls(size)
        }
    }
}
