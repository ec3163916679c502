/*
 * Carries a gateway's display name, URL and auth type as a Parcelable. writeToParcel writes the
 * three as strings in a fixed order, which the Parcel constructor reads back, and the auth type
 * travels as its enum name. The Bundle constructor copies the fields out of a configuration stored
 * as a parcelable under the "gatewayConfiguration" key.
 */
package com.pelvaro.sdk.appcore.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The gateway that the management server assigns: its display name, URL and sign-on type. Kept in
 * MamSdkArgs as a parcel inside a Bundle under "gatewayConfiguration".
 */
public class GatewayConfiguration implements Parcelable {
    private static final String KEY = "gatewayConfiguration";

    private final String displayName;
    private final String gatewayUrl;
    private final GatewayAuthType authType;

    public GatewayConfiguration(String displayName, String gatewayUrl, GatewayAuthType authType) {
        this.displayName = displayName;
        this.gatewayUrl = gatewayUrl;
        this.authType = authType;
    }

    /** Rebuilds the configuration that a Bundle holds under "gatewayConfiguration". */
    public GatewayConfiguration(Bundle bundle) {
        // The class loader has to be set before getParcelable so the Bundle can rebuild this type.
        // A missing entry leaves all three fields null.
        bundle.setClassLoader(GatewayConfiguration.class.getClassLoader());
        GatewayConfiguration stored = bundle.getParcelable(KEY);
        this.displayName = stored != null ? stored.displayName : null;
        this.gatewayUrl = stored != null ? stored.gatewayUrl : null;
        this.authType = stored != null ? stored.authType : null;
    }

    protected GatewayConfiguration(Parcel in) {
        displayName = in.readString();
        gatewayUrl = in.readString();
        String type = in.readString();
        // A null string means no auth type. A name that GatewayAuthType lacks makes valueOf throw
        // IllegalArgumentException.
        authType = type == null ? null : GatewayAuthType.valueOf(type);
    }

    public static final Creator<GatewayConfiguration> CREATOR = new Creator<GatewayConfiguration>() {
        @Override
        public GatewayConfiguration createFromParcel(Parcel in) {
            return new GatewayConfiguration(in);
        }

        @Override
        public GatewayConfiguration[] newArray(int size) {
            return new GatewayConfiguration[size];
        }
    };

    public String getDisplayName() {
        return displayName;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public GatewayAuthType getAuthType() {
        return authType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(gatewayUrl);
        // The order must match the Parcel constructor: name, URL, then the enum name or null.
        dest.writeString(authType == null ? null : authType.name());
    }
}
