/*
 * Parses a text file of names and values into a map with lower-cased names, then lets a subclass
 * pull typed values out of that map. load builds a new map and swaps it in only after the whole
 * file has been read, so a failed read keeps the values that were there before; onConfigLoaded
 * runs right after the swap. Each read method looks its name up in lower case and leaves the
 * holder untouched when it returns false. The numeric reads share parse, which works in long so
 * that the range checks can reject values outside int.
 */
package com.pelvaro.hdx.client;

import android.content.Context;

import com.pelvaro.hdx.client.util.ValueHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A "Name=Value" text file (one entry a line, '#' or ';' starts a comment line; names are matched
 * without regard to case). load() reads it and calls onConfigLoaded, where a subclass takes its
 * values out with the read methods; each read reports whether the name was present and valid.
 */
public abstract class ConfigFile
{
    protected final Context context;
    protected final String configFileName;
    protected final boolean monitorConfigFileForChanges;
    /**
     * Replaced as a whole by load; it stays empty until the first successful load, so every read
     * returns false before then.
     */
    private Map<String, String> values = new HashMap<String, String>();

    protected ConfigFile(Context context, String configFileName, boolean monitorConfigFileForChanges)
    {
        this.context = context;
        this.configFileName = configFileName;
        this.monitorConfigFileForChanges = monitorConfigFileForChanges;
    }

    /** Reads the file; false when it can't be read (onConfigLoaded is not called then). */
    public synchronized boolean load()
    {
        Map<String, String> read = new HashMap<String, String>();
        // The name is opened as a plain file path, not through the context.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(configFileName), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                int eq = line.indexOf('=');
                // The line is already trimmed, so eq <= 0 drops lines without '=' and lines that
                // start with '='; any name that gets through is never empty.
                if (line.startsWith("#") || line.startsWith(";") || eq <= 0)
                    continue;
                // A repeated name keeps its last value, and the value keeps any '=' after the
                // first one, so "k = a=b" stores "a=b" under "k".
                read.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
            }
        }
        catch (IOException e)
        {
            return false;
        }
        // Swapped in only after every line has been read, so the read methods never see a
        // half-read file.
        values = read;
        onConfigLoaded();
        return true;
    }

    protected abstract void onConfigLoaded();

    protected boolean readString(String name, ValueHolder<String> value)
    {
        String s = values.get(name.toLowerCase());
        if (s == null)
            return false;
        value.setValue(s);
        return true;
    }

    protected boolean readBoolean(String name, ValueHolder<Boolean> value)
    {
        String s = values.get(name.toLowerCase());
        if (s == null)
            return false;
        // Any other text, such as "enabled", returns false and leaves the holder as it was.
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1") || s.equalsIgnoreCase("on"))
            value.setValue(Boolean.TRUE);
        else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0") || s.equalsIgnoreCase("off"))
            value.setValue(Boolean.FALSE);
        else
            return false;
        return true;
    }

    protected boolean readInt(String name, ValueHolder<Integer> value)
    {
        Long l = parse(name, 10);
        // parse yields a long, so "3000000000" is rejected here instead of wrapping to a negative
        // int.
        if (l == null || l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
            return false;
        value.setValue(l.intValue());
        return true;
    }

    protected boolean readNonNegativeInt(String name, ValueHolder<Integer> value)
    {
        Long l = parse(name, 10);
        if (l == null || l < 0 || l > Integer.MAX_VALUE)
            return false;
        value.setValue(l.intValue());
        return true;
    }

    protected boolean readNonNegativeLong(String name, ValueHolder<Long> value)
    {
        Long l = parse(name, 10);
        if (l == null || l < 0)
            return false;
        value.setValue(l);
        return true;
    }

    /** An unsigned 32-bit hex value (such as an ARGB colour), with or without 0x. */
    protected boolean readHexInt(String name, ValueHolder<Integer> value)
    {
        Long l = parse(name, 16);
        // Long.parseLong accepts a sign, so "-1" parses as -1 and is rejected by l < 0.
        if (l == null || l < 0 || l > 0xFFFFFFFFL)
            return false;
        // Values above Integer.MAX_VALUE wrap to negative ints: "FFFFFFFF" gives -1, and
        // "0x80000000" gives Integer.MIN_VALUE.
        value.setValue((int) (long) l);
        return true;
    }

    private Long parse(String name, int radix)
    {
        String s = values.get(name.toLowerCase());
        if (s == null)
            return null;
        // Only the hex read strips the prefix; "0x" on its own becomes empty text, fails to parse
        // and reads as absent.
        if (radix == 16 && (s.startsWith("0x") || s.startsWith("0X")))
            s = s.substring(2);
        try
        {
            // Text beyond the range of a long throws, and that is reported the same as a missing
            // name.
            return Long.parseLong(s, radix);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
