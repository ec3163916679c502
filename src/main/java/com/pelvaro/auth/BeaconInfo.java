/*
 * Pairs a BeaconType with the beacon URL wrapped in AMUrl, so a URL that cannot become a URI fails
 * at construction; toString shows the canonical string, then the type.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.net.URL;

public class BeaconInfo {
    public enum BeaconType {Internal, External}

    final private BeaconType beaconType;
    final private AMUrl url;

    public BeaconInfo(BeaconType type, URL url) throws AuthManException {
        beaconType = type;
        this.url = new AMUrl(url);
    }

    public BeaconType getBeaconType() { return beaconType; }
    public AMUrl getUrl() { return url; }

    public String toString() { return url.getCanonicalUrlStr() + " " + beaconType.name(); }
}
