/*
 * Holds a fixed URL together with an INTERNAL or EXTERNAL tag. Both are set once in the
 * constructor and only read afterwards, and toString prints them for logs.
 */
package com.pelvaro.client.Receiver.repository.stores;

import java.net.URL;

public class Beacon
{
    public enum BeaconType
    {
        INTERNAL, EXTERNAL
    }

    private final URL url;
    private final BeaconType type;

    public Beacon(URL url, BeaconType type)
    {
        this.url = url;
        this.type = type;
    }

    public BeaconType getType()
    {
        return type;
    }

    public URL getUrl()
    {
        return url;
    }

    @Override
    public String toString()
    {
        return "Beacon{mType=" + type + " mUrl=" + url + "}";
    }
}
