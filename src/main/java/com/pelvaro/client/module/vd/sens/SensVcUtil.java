/*
 * Negotiates sensor virtual channel capabilities with the other end of a VirtualStream.
 * generateCapsFromWire reads a capability list into a table keyed by capability id: 1 for
 * lat/long, 2 for geolocation and 3 for extras. generateClientCaps then builds the client's reply
 * by masking each received capability's feature bits against what this device supports. The
 * received table has to be built first, because the reply only answers ids present in it and casts
 * each entry to the type readCapFromWire created for that id.
 */
package com.pelvaro.client.module.vd.sens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcExtrasCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcGeoLocCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcLatLongCap;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.LocationPermissionChecker;

import java.io.EOFException;
import java.util.Hashtable;

import app.logging2.Logger2;

public class SensVcUtil {
    private static final String TAG = "SensVcUtil";

    private SensVcExtrasCap getExtrasCap(SensVcExtrasCap sensVcExtrasCap) {
        SensVcExtrasCap sensVcExtrasCap2 = new SensVcExtrasCap();
        // ANDing with 0 makes the reply carry no extras bits, whatever the received value was.
        sensVcExtrasCap2.setM_extrasSupported(sensVcExtrasCap.getM_extrasSupported() & 0);
        return sensVcExtrasCap2;
    }

    private SensVcGeoLocCap getGeoLocCap(SensVcGeoLocCap sensVcGeoLocCap) {
        SensVcGeoLocCap sensVcGeoLocCap2 = new SensVcGeoLocCap();
        // Keeps only the low six bits (63 = 0b111111) of the received features; for example, 79
        // (0b1001111) becomes 15.
        sensVcGeoLocCap2.setM_geoLocFeatures(sensVcGeoLocCap.getM_geoLocFeatures() & 63);
        return sensVcGeoLocCap2;
    }

    @SuppressLint({"MissingPermission"})
    private SensVcLatLongCap getLatLongCap(Context context, SensVcLatLongCap sensVcLatLongCap, LocationManager locationManager) {
        int supportedFeatures;
        Location gps = null;
        Location network = null;
        // When permission is denied, both fixes stay null, so only bits 1 and 16 can be offered.
        boolean permissionDenied = LocationPermissionChecker.isLocationPermissionDenied(context);
        if (!permissionDenied) {
            gps = locationManager.getLastKnownLocation("gps");
        }
        if (!permissionDenied) {
            network = locationManager.getLastKnownLocation("network");
        }

        boolean altitudePresent = false;
        if ((gps != null && gps.hasAltitude()) || (network != null && network.hasAltitude())) {
            altitudePresent = true;
        }
        // Bits 1 and 16 are always offered, bit 2 only when either last fix has altitude, and bit
        // 4 (below) only when either has accuracy. A gps fix with both gives 1|2|4|16 = 23;
        // against received features of 7 the reply is 23 & 7 = 7.
        if (altitudePresent) {
            supportedFeatures = 1 | 2 | 16;
        } else {
            supportedFeatures = 1 | 16;
        }
        if ((gps != null && gps.hasAccuracy()) || (network != null && network.hasAccuracy())) {
            supportedFeatures |= 4;
        }
        SensVcLatLongCap sensVcLatLongCap2 = new SensVcLatLongCap();
        sensVcLatLongCap2.setM_latLongFeatures(supportedFeatures & sensVcLatLongCap.getM_latLongFeatures());
        return sensVcLatLongCap2;
    }

    private WireCap readCapFromWire(VDCapHead vDCapHead, VirtualStream virtualStream) throws EOFException {
        WireCap wireCap = null;
        int capId = vDCapHead.getCapId();
        if (capId != 1) {
            if (capId != 2) {
                if (capId != 3) {
                    // Unknown ids have their body skipped so that the next read starts at the next
                    // head. The body length is taken as capSize minus 4, so capSize 12 skips 8
                    // bytes, and a capSize of 4 or less skips nothing.
                    int sizeToSkip = vDCapHead.getCapSize() - 4;
                    if (sizeToSkip > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("readCapFromWire(): skipping: ");
                        stringBuilder.append(sizeToSkip);
                        stringBuilder.append(" bytes");
                        Logger2.debug(TAG, stringBuilder.toString());
                        virtualStream.skipBytes(sizeToSkip);
                    }
                } else {
                    wireCap = SensVcExtrasCap.createFromStream(virtualStream);
                }
            } else {
                wireCap = SensVcGeoLocCap.createFromStream(virtualStream);
            }
        } else {
            wireCap = SensVcLatLongCap.createFromStream(virtualStream);
        }
        return wireCap;
    }

    /**
     * An EOFException from any read propagates, and the partly filled table is discarded.
     */
    public Hashtable<Integer, WireCap> generateCapsFromWire(VirtualStream virtualStream) throws EOFException {
        Hashtable<Integer, WireCap> hashtable = new Hashtable<>();
        VDCapList capList = VDCapList.createFromWire(virtualStream);
        // Each pass reads one head and then its body, so the stream must alternate them. Unknown
        // ids give null and are left out, and a repeated id overwrites the earlier entry.
        for (int i = 0; i < capList.getNCapBlocks(); i++) {
            VDCapHead capHead = VDCapHead.createFromWire(virtualStream);
            WireCap wireCap = readCapFromWire(capHead, virtualStream);
            if (wireCap != null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("generateCapsFromWire(): ");
                stringBuilder.append(wireCap.toString());
                Logger2.debug(TAG, stringBuilder.toString());
                hashtable.put(Integer.valueOf(capHead.getCapId()), wireCap);
            }
        }
        return hashtable;
    }

    public Hashtable<Integer, WireCap> generateClientCaps(Hashtable<Integer, WireCap> hashtable, LocationManager locationManager, boolean state , Context context) {
        Hashtable<Integer, WireCap> hashtable2 = new Hashtable<>();
        PackageManager packageManager = context.getPackageManager();
        // Without any location hardware feature, the reply table stays empty regardless of what
        // was received.
        if (packageManager.hasSystemFeature("android.hardware.location") || packageManager.hasSystemFeature("android.hardware.location.gps") || packageManager.hasSystemFeature("android.hardware.location.network")) {
            SensVcLatLongCap sensVcLatLongCap = (SensVcLatLongCap) hashtable.get(Integer.valueOf(1));
            if (sensVcLatLongCap != null) {
                hashtable2.put(Integer.valueOf(1), getLatLongCap(context ,sensVcLatLongCap, locationManager));
            }
            SensVcGeoLocCap sensVcGeoLocCap = (SensVcGeoLocCap) hashtable.get(Integer.valueOf(2));
            // Geolocation is answered only when state is true, even if it was received.
            if (sensVcGeoLocCap != null && state) {
                hashtable2.put(Integer.valueOf(2), getGeoLocCap(sensVcGeoLocCap));
            }
            SensVcExtrasCap sensVcExtrasCap = (SensVcExtrasCap) hashtable.get(Integer.valueOf(3));
            if (sensVcExtrasCap != null) {
                hashtable2.put(Integer.valueOf(3), getExtrasCap(sensVcExtrasCap));
            }
        }
        return hashtable2;
    }
}
