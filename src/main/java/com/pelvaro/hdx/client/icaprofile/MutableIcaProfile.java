package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.util.CaseInsensitiveKey;

import java.util.HashMap;
import java.util.Map;

/**
 * A profile layer that holds its own properties; names are matched ignoring case, as in ICA and
 * INI files.
 */
public class MutableIcaProfile implements PropertySource {
    private final Map<CaseInsensitiveKey, String> properties = new HashMap<CaseInsensitiveKey, String>();

    @Override
    public synchronized String getProperty(String name) {
        return properties.get(new CaseInsensitiveKey(name));
    }

    public synchronized void putProperty(String name, String value) {
        properties.put(new CaseInsensitiveKey(name), value);
    }

    public void setProperty(String name, String value) {
        putProperty(name, value);
    }
}
