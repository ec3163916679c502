package com.pelvaro.sdk.appcore.dictionary;

import android.os.Bundle;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * A named dictionary (name, values, sequence) as kept in secure storage. The MDX dictionary type of
 * the calling app is reached by reflection; where it is absent the representation itself is used.
 */
public class DictionaryRep implements ExtJsonObject.IObjectWriter {
    static final String MDX_DICTIONARY_CLASS = "com.pelvaro.mdx.common.MDXDictionary";
    public static final String USER_DICTIONARY = "MDXUserDictionary";

    public static final ExtJsonObject.IObjectCreator<DictionaryRep> CREATOR = data -> {
        ExtJsonObject o = new ExtJsonObject(new String(data, "UTF-8"));
        Bundle bundle = o.optBundle("bundle");
        return new DictionaryRep(o.getString("name"), bundle != null ? bundle : new Bundle(), o.optLong("sequence"));
    };

    private final String name;
    private final Bundle bundle;
    private final long sequence;

    public DictionaryRep(String name, Bundle bundle, long sequence) {
        this.name = name;
        this.bundle = bundle;
        this.sequence = sequence;
    }

    public String getName() { return name; }
    public Bundle getBundle() { return bundle; }
    public long getSequence() { return sequence; }

    /** Reads name, values and sequence from an MDX dictionary object; null when it has none. */
    public static DictionaryRep fromDictionaryObject(Object dictionary) {
        if (dictionary == null || dictionary instanceof DictionaryRep) {
            return (DictionaryRep) dictionary;
        }
        try {
            Class<?> c = dictionary.getClass();
            Method getName = c.getMethod("getName");
            Method getBundle = c.getMethod("getBundle");
            Method getSequence = c.getMethod("getSequence");
            return new DictionaryRep((String) getName.invoke(dictionary), (Bundle) getBundle.invoke(dictionary),
                    ((Number) getSequence.invoke(dictionary)).longValue());
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /**
     * The user dictionary: each "name=value" of the LDAP attributes (separated by ';' or ','),
     * names in lower case, over the identity values.
     */
    public static DictionaryRep createUserDictionary(String ldapAttributes, Bundle identity) {
        Bundle values = identity != null ? new Bundle(identity) : new Bundle();
        for (String pair : ldapAttributes.split("[;,]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.putString(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
            }
        }
        return new DictionaryRep(USER_DICTIONARY, values, 0L);
    }

    /** The app's MDX dictionary object for these values, or this representation where the type is absent. */
    public Object toDictionaryObject() {
        try {
            Class<?> c = Class.forName(MDX_DICTIONARY_CLASS, true, DictionaryRep.class.getClassLoader());
            return c.getConstructor(String.class, Bundle.class, Long.TYPE).newInstance(name, bundle, sequence);
        } catch (ReflectiveOperationException e) {
            return this;
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject o = new ExtJsonObject();
        o.put("name", name);
        o.putBundle("bundle", bundle);
        o.put("sequence", sequence);
        return o;
    }
}
