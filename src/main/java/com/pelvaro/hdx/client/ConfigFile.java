package com.pelvaro.hdx.client;

import android.content.Context;
import android.os.FileObserver;

import com.pelvaro.hdx.client.util.ValueHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A text file of settings, one "Key = value" a line ('#' starts a comment line; keys ignore case).
 * load() reads it and calls onConfigLoaded, where the subclass takes its values with the read
 * methods: each returns false, and leaves the holder as it was, when the key is missing or its
 * value doesn't parse. When monitoring is asked for, a rewrite of the file loads it again.
 */
public abstract class ConfigFile {
    protected final Context context;
    private final String configFileName;
    private final boolean monitorConfigFileForChanges;
    private FileObserver observer;
    private Map<String, String> values = new HashMap<>();

    protected ConfigFile(Context context, String configFileName, boolean monitorConfigFileForChanges) {
        this.context = context;
        this.configFileName = configFileName;
        this.monitorConfigFileForChanges = monitorConfigFileForChanges;
    }

    protected abstract void onConfigLoaded();

    /** Reads the file; false (and no onConfigLoaded) when it can't be read. */
    public synchronized boolean load() {
        File file = new File(configFileName);
        if (monitorConfigFileForChanges && observer == null) {
            observer = new FileObserver(file, FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String path) {
                    load();
                }
            };
            observer.startWatching();
        }
        Map<String, String> read = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0) continue;
                read.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            return false;
        }
        values = read;
        onConfigLoaded();
        return true;
    }

    protected boolean readString(String key, ValueHolder<String> out) {
        String value = values.get(key.toLowerCase());
        if (value == null) return false;
        out.setValue(value);
        return true;
    }

    protected boolean readBoolean(String key, ValueHolder<Boolean> out) {
        String value = values.get(key.toLowerCase());
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            out.setValue(Boolean.TRUE);
        } else if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            out.setValue(Boolean.FALSE);
        } else {
            return false;
        }
        return true;
    }

    protected boolean readInt(String key, ValueHolder<Integer> out) {
        return readNumber(key, 10, Integer.MIN_VALUE, Integer.MAX_VALUE, out);
    }

    protected boolean readNonNegativeInt(String key, ValueHolder<Integer> out) {
        return readNumber(key, 10, 0, Integer.MAX_VALUE, out);
    }

    /** A hex value, with or without "0x"; all 32 bits may be set. */
    protected boolean readHexInt(String key, ValueHolder<Integer> out) {
        return readNumber(key, 16, 0, 0xFFFFFFFFL, out);
    }

    protected boolean readNonNegativeLong(String key, ValueHolder<Long> out) {
        String value = values.get(key.toLowerCase());
        try {
            long parsed = Long.parseLong(value);
            if (parsed < 0) return false;
            out.setValue(parsed);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean readNumber(String key, int radix, long min, long max, ValueHolder<Integer> out) {
        String value = values.get(key.toLowerCase());
        if (value == null) return false;
        if (radix == 16 && value.toLowerCase().startsWith("0x")) value = value.substring(2);
        try {
            long parsed = Long.parseLong(value, radix);
            if (parsed < min || parsed > max) return false;
            out.setValue((int) parsed);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
