package com.pelvaro.sdk.mamservices.implementation.services.device;

import android.content.Context;
import android.provider.Settings;

import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.implementation.services.GenericServiceClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Response;

/**
 * Device registration with the management server: makes the device token that identifies this
 * device to one server, and sends the register and deregister requests to the URLs they carry.
 */
public class DeviceTokenService extends GenericServiceClient {
    private final Context context;
    private String serverFQDN;

    public DeviceTokenService(Context context, String serviceName) {
        super(serviceName);
        this.context = context;
    }

    public void initialize(String serverFQDN) {
        this.serverFQDN = serverFQDN;
    }

    /** SHA-256 (hex) of this device's id, the app and the server, so each server sees its own token. */
    public String createDeviceToken(Context context, String serverFQDN) throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = androidId + "|" + context.getPackageName() + "|" + serverFQDN;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public Response sendDeregisterRequest(MAMServices mamServices, NetworkServicesClient client, NetworkServicesRequest mamRequest) {
        return send(mamServices, client, mamRequest);
    }
}
