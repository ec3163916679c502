/*
 * Value object naming a device by model, manufacturer and unique ID. It crosses IPC as three
 * strings in that order and is compared by value. equals and hashCode use the same three fields,
 * so instances can key hash maps and sets. A new field must be added to both of those methods and
 * to both parcel methods.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class VendorDescription implements Parcelable 
{
    public final static Parcelable.Creator<VendorDescription>
    CREATOR
    = new Parcelable.Creator<VendorDescription>() {
        public VendorDescription createFromParcel(Parcel pc) {
            VendorDescription.class.getClassLoader();
            return new VendorDescription(pc);
        }
        public VendorDescription[] newArray(int size) {
            VendorDescription.class.getClassLoader();
            return new VendorDescription[size];
        }
    };

    public String modelName;
    public String manufacturer;
    public String uniqueID;

    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null) return false;
        if(!(obj instanceof VendorDescription)) return false;
        VendorDescription other = (VendorDescription) obj;
        // Each field is compared null-safely: two nulls match, a null against a value does not,
        // and otherwise String.equals decides.
        if(manufacturer == null) {
            if(other.manufacturer != null) return false;
        }
        else if(!manufacturer.equals(other.manufacturer)) return false;
        if(modelName == null) {
            if(other.modelName != null) return false;
        }
        else if(!modelName.equals(other.modelName)) return false;
        if(uniqueID == null) {
            if(other.uniqueID != null) return false;
        }
        else if(!uniqueID.equals(other.uniqueID)) return false;
        return true;
    }

    public int hashCode() {
        final int prime = 31;
        // A 31-multiplier fold that counts null as 0. With all three fields null it gives
        // ((1*31)*31)*31 = 29791. Because it uses the same fields as equals, equal objects hash
        // equally.
        int result = 1;
        result = prime * result
                + ((manufacturer == null) ? 0 : manufacturer.hashCode());
        result = prime * result
                + ((modelName == null) ? 0 : modelName.hashCode());
        result = prime * result
                + ((uniqueID == null) ? 0 : uniqueID.hashCode());
        return result;
    }
    
    /**
     * @see android.os.Parcelable
     */
    public int describeContents() {
        return 0;
    }

    /**
     * @see android.os.Parcelable
     */
    public void readFromParcel(Parcel in) {
        // Must mirror writeToParcel's order; swapping two reads would silently exchange their
        // values.
        modelName = in.readString();
        manufacturer = in.readString();
        uniqueID = in.readString();
    }

    /**
     * @see android.os.Parcelable
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.modelName);
        out.writeString(this.manufacturer);
        out.writeString(this.uniqueID);
    }

    public VendorDescription() {
    }

    public VendorDescription(String newModelName, String newManufacturer, String newUniqueID) {
        this.modelName = newModelName;
        this.manufacturer = newManufacturer;
        this.uniqueID = newUniqueID;
    }

    public VendorDescription(Parcel in) {
        readFromParcel(in);
    }
}
