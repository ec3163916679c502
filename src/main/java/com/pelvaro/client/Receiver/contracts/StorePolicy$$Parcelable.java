/*
 * Lets a StorePolicy travel in an Android Parcel using Parceler's identity scheme. write and read
 * share an IdentityCollection, so an instance already handled in the same pass is written as its
 * key alone and read back as that same object. After the key, fields go in a fixed order: the web
 * interface flag as an int, then name, then url. read must consume them in the same order.
 */
package com.pelvaro.client.Receiver.contracts;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class StorePolicy$$Parcelable implements Parcelable, ParcelWrapper<StorePolicy> {
  private StorePolicy storePolicy;

  public StorePolicy$$Parcelable(StorePolicy storePolicy) {
    this.storePolicy = storePolicy;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // Each writeToParcel starts a new IdentityCollection, so keys only link instances within this
    // one parcel.
    write(storePolicy, parcel, flags, new IdentityCollection());
  }

  /**
   * A value of -1 from context.getKey writes the full object. Any other value writes only that int.
   */
  public static void write(StorePolicy storePolicy, Parcel parcel, int flags, IdentityCollection context) {
    int identity = context.getKey(storePolicy);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      parcel.writeInt(context.put(storePolicy));
      // The boolean is stored as 1 or 0, and read turns it back by comparing with 1.
      parcel.writeInt(storePolicy.isWebInterfaceEnabled ? 1 : 0);
      parcel.writeString(storePolicy.name);
      parcel.writeString(storePolicy.url);
    }
  }

  @Override
  public StorePolicy getParcel() {
    return storePolicy;
  }

  public static final Parcelable.Creator<StorePolicy$$Parcelable> CREATOR = new Parcelable.Creator<StorePolicy$$Parcelable>() {
    public StorePolicy$$Parcelable createFromParcel(Parcel parcel) {
      // Reading also starts a new collection, matching writeToParcel, so the keys written there
      // can be resolved.
      return new StorePolicy$$Parcelable(read(parcel, new IdentityCollection()));
    }
    public StorePolicy$$Parcelable[] newArray(int size) {
      return new StorePolicy$$Parcelable[size];
    }
  };

  public static StorePolicy read(Parcel parcel, IdentityCollection context) {
    int identity = parcel.readInt();
    // A known key that is still reserved belongs to an object whose fields are being read right
    // now, which would be a cycle, so reading stops. Otherwise the instance built earlier is
    // returned.
    if (context.containsKey(identity)) {
      if (context.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (StorePolicy)context.get(identity);
    }
    // The new object is registered under a reserved key before its fields are read. Afterwards it
    // is also stored under the key read from the parcel, so later references to that key get this
    // same object.
    int nextIdentity = context.reserve();
    StorePolicy storePolicy = new StorePolicy();
    context.put(nextIdentity, storePolicy);
    storePolicy.isWebInterfaceEnabled = parcel.readInt() == 1;
    storePolicy.name = parcel.readString();
    storePolicy.url = parcel.readString();
    context.put(identity, storePolicy);
    return storePolicy;
  }
}
