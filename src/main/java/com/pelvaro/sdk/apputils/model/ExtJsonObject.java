/*
 * Extends the org.json object with typed put and opt methods that store Java and Android values as
 * JSON and read them back. Byte arrays and Bundles become Base64 strings; a Bundle is first
 * written into a Parcel and marshalled. URLs become their string form. String-keyed maps become
 * arrays of objects with "key" and "val" fields, and Long pairs become objects with "first" and
 * "second" fields. Each put method does nothing when handed null, so the key is left as it was.
 * The opt methods return null when the key is missing or holds the wrong JSON type, except where
 * noted.
 */
package com.pelvaro.sdk.apputils.model;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Pair;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values written by a putX method are laid out to match the optX method of the same type, so a
 * change to one side's field names or encoding must be made on both.
 */
public class ExtJsonObject extends JSONObject {

    public ExtJsonObject() throws JSONException {
        super();
    }

    /**
     * Throws JSONException when the text does not parse as a JSON object.
     */
    public ExtJsonObject(String jsonStr) throws JSONException {
        super(jsonStr);
    }

    /**
     * Returns array list of String for the given key
     * @param key
     * @return ArrayList<String> - the arraylist value for the key or null if not found
     */
    public ArrayList<String> optArrayListString(String key) {
        JSONArray array = optJSONArray(key);
        ArrayList<String> stringList = null;
        if (array != null) {
            stringList = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                // optString turns non-string elements such as numbers into their text, so a mixed
                // array still yields a list of strings.
                stringList.add(array.optString(i));
            }
        }
        return stringList;
    }

    /**
     * Returns array list of URL for a given key.
     * @param key key to associate with the list
     * @return the array list representing the URL
     */
    public ArrayList<URL> optArrayListURL(String key) throws IOException {
        JSONArray array = optJSONArray(key);
        ArrayList<URL> urlList = null;

        if (array != null) {
            urlList = new ArrayList<URL>();

            String value;
            URL url;
            for (int i = 0; i < array.length(); i++) {
                // A null slot, as putArrayListUrl writes for a null URL, reads back as null.
                value = array.isNull(i) ? null : array.optString(i);
                // A malformed entry makes new URL throw MalformedURLException, an IOException,
                // which abandons the whole list rather than skipping that element.
                url = (value != null) ? new URL(value) : null;
                urlList.add(url);
            }
        }
        return urlList;
    }

    /**
     * Optional bundle, stored as a Base64 encoded marshalled Parcel.
     * @param key the associated key to extract
     * @return the Bundle object retrieved from the JSon data.
     */
    public Bundle optBundle(String key) {
        Bundle bundle = null;
        // optString gives an empty string for a missing key; that decodes to zero bytes, so the
        // length check below returns null.
        String value = optString(key);
        // Base64.decode throws IllegalArgumentException on text that is not valid Base64, and this
        // method does not catch it.
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);

        if ((bytes != null) && (bytes.length > 0)) {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound to
            // 0 before readBundle can see the Bundle.
            parcel.setDataPosition(0);
            bundle = parcel.readBundle();
            // The Parcel goes back to the pool here and must not be touched afterwards; the Bundle
            // has already been read out of it.
            parcel.recycle();
        }
        return bundle;
    }

    public byte[] optByteArray(String key) {
        byte[] result = null;
        String strResult = optString(key);

        // Because optString returns an empty string rather than null for a missing key, this
        // branch runs anyway and the result is an empty array, not null.
        if (strResult != null) {
            result = Base64.decode(strResult, Base64.DEFAULT);
        }
        return result;
    }

    public char[] optCharArray(String key) throws JSONException {
        char[] chars = null;
        JSONArray array = optJSONArray(key);
        if (array != null) {
            chars = new char[array.length()];
            for (int i = 0; i < chars.length; i++) {
                // get throws JSONException on a null element, and the cast throws
                // ClassCastException unless the element is an Integer. Values beyond the char
                // range keep only their low 16 bits, so 65601 becomes 65, which is 'A'.
                chars[i] = (char)(int)((Integer)array.get(i));
            }
        }
        return chars;
    }

    public Map<String,Boolean> optHashMapStringBoolean(String key) throws JSONException {
        Map<String,Boolean> map = null;
        JSONArray array = optJSONArray(key);
        if (array != null) {
            map = new HashMap<String,Boolean>();
            for (int i = 0; i < array.length(); i++) {
                // Each element must be an object with a "key" string, or a JSONException is
                // thrown. A later element with the same key overwrites an earlier one.
                JSONObject json = array.getJSONObject(i);
                // A missing "val" reads as false. putHashMapStringBoolean leaves "val" out for a
                // null value, so a null Boolean comes back as false.
                map.put(json.getString("key"), json.optBoolean("val"));
            }
        }
        return map;
    }

    public HashMap<String,String> optHashMapStringString(String key) throws JSONException {
        HashMap<String,String> map = null;
        JSONArray array = optJSONArray(key);
        if (array != null) {
            map = new HashMap<String,String>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // A missing "val" reads as an empty string, so a null map value written by
                // putHashMapStringString comes back as "".
                map.put(json.getString("key"), json.optString("val"));
            }
        }
        return map;
    }

    public HashMap<String,URL> optHashMapStringURL(String key) throws JSONException, IOException {
        HashMap<String,URL> map = null;
        JSONArray array = optJSONArray(key);
        if (array != null) {
            map = new HashMap<String,URL>();

            String value;
            URL url;
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // putHashMapStringUrl omits "val" for a null URL; here that reads back as null.
                value = json.optString("val", null);
                url = (value != null) ? new URL(value) : null;
                map.put(json.getString("key"), url);
            }
        }
        return map;
    }

    /**
     * Returns the list of resources for the specified key
     * @param key Represents the key name in the JSON data element
     * @return the list of resources for this key or null if not found
     * @throws JSONException Exception parsing the JSON element
     */
    public ArrayList<Resource> optListOfResources(String key) throws JSONException {
        ArrayList<Resource> resources = null;

        // Unlike the other readers, a key holding something other than an array throws
        // JSONException from getJSONArray instead of yielding null.
        if (this.has(key)) {
            resources = new ArrayList<Resource>();
            JSONArray resourcesArray = getJSONArray(key);
            for (int i = 0; i < resourcesArray.length(); i++) {
                // Each element is the JSON text of one resource, in the form putListOfResources
                // writes, and is parsed by the Resource constructor.
                String resourceStr = resourcesArray.getString(i);
                Resource resourceObj = (resourceStr != null) ? new Resource(resourceStr) : null;
                resources.add(resourceObj);
            }
        }
        return resources;
    }

    public List<Pair<Long,Long>> optListPairLongLong(String key) throws JSONException {
        List<Pair<Long,Long>> list = null;
        JSONArray array = optJSONArray(key);
        if (array != null) {
            list = new ArrayList<Pair<Long,Long>>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json  = array.getJSONObject(i);
                // putListPairLongLong writes an empty object for a null pair, so an element with
                // no "first" field restores that null. If "first" is present, "second" must be
                // present too, or getLong throws.
                if (json.has("first")) {
                    Long first = json.getLong("first");
                    Long second = json.getLong("second");
                    list.add(new Pair<Long,Long>(first, second));
                }
                else {
                    list.add(null);
                }
            }
        }
        return list;
    }

    public Resource optResource(String key) throws JSONException {
        Resource resource = null;
        JSONObject object = optJSONObject(key);
        if (object != null) {
            // The nested object is turned back into text for the Resource constructor. putResource
            // stores it as a nested object, while the list form stores strings.
            resource = new Resource(object.toString());
        }
        return resource;
    }

    public URL optURL(String key) throws IOException {
        URL url = null;
        String value = optString(key);
        // An absent key gives an empty string and so a null result. Text that is present but
        // malformed makes new URL throw MalformedURLException.
        if ((value != null) && (value.length() > 0)) {
            url = new URL(value);
        }
        return url;
    }

    public void putArrayListUrl(String key, List<URL> list) throws JSONException {
        if (list != null) {
            JSONArray array = new JSONArray();
            String value;
            for (URL url : list) {
                value = null;
                if (url != null) {
                    value = url.toString();
                }
                // A null URL becomes a null array slot, which optArrayListURL reads back as null.
                array.put(value);
            }
            put(key, array);
        }
    }

    public void putBundle(String key, Bundle bundle) throws JSONException {
        if (bundle != null) {
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            // Base64.DEFAULT inserts line breaks into long output; optBundle decodes with the same
            // flag, which accepts them.
            String value = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
            // marshall has already copied out the bytes, so the Parcel can be recycled before the
            // string is stored.
            parcel.recycle();
            put(key, value);
        }
    }

    public void putByteArray(String key, byte[] bytes) throws JSONException {
        if (bytes != null) {
            put(key, Base64.encodeToString(bytes, Base64.DEFAULT));
        }
    }

    public void putCharArray(String key, char[] chars) throws JSONException {
        if (chars != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < chars.length; i++) {
                array.put(chars[i]);
            }
            put(key, array);
        }
    }

    public void putHashMapStringBoolean(String key, Map<String,Boolean> map) throws JSONException {
        if (map != null) {
            JSONArray array = new JSONArray();
            // HashMap iteration order is unspecified, so element order in the array can vary
            // between runs; the reader rebuilds a map, so order does not matter there.
            Iterator<Entry<String,Boolean>> iter = map.entrySet().iterator();
            Entry<String,Boolean> entry;
            JSONObject object;
            while (iter.hasNext()) {
                entry = iter.next();
                object = new JSONObject();
                object.put("key", entry.getKey());
                // JSONObject.put with a null value removes the name, so a null Boolean leaves the
                // object with only "key".
                object.put("val", entry.getValue());
                array.put(object);
            }
            put(key, array);
        }
    }

    public void putHashMapStringString(String key, Map<String,String> map) throws JSONException {
        if (map != null) {
            JSONArray array = new JSONArray();
            Iterator<Entry<String,String>> iter = map.entrySet().iterator();
            Entry<String,String> entry;
            JSONObject object;
            while (iter.hasNext()) {
                entry = iter.next();
                object = new JSONObject();
                object.put("key", entry.getKey());
                // As with the Boolean map, a null String value leaves "val" out of the object.
                object.put("val", entry.getValue());
                array.put(object);
            }
            put(key, array);
        }
    }

    public void putHashMapStringUrl(String key, Map<String,URL> map) throws JSONException {
        if (map != null) {
            JSONArray array = new JSONArray();
            Iterator<Entry<String,URL>> iter = map.entrySet().iterator();
            Entry<String,URL> entry;
            JSONObject object;
            URL url;
            while (iter.hasNext()) {
                entry = iter.next();
                object = new JSONObject();
                object.put("key", entry.getKey());
                url = entry.getValue();
                // Leaving "val" out for a null URL is what lets optHashMapStringURL tell a null
                // apart from a present URL.
                if (url != null) {
                    object.put("val", url.toString());
                }
                array.put(object);
            }
            put(key, array);
        }
    }

    /**
     * Puts the list of resources under the specified key
     * @param key Represents the key name in the JSON data element
     * @param resources the list of resources
     * @throws JSONException Exception building the JSON element
     */
    public void putListOfResources(String key, List<Resource> resources) throws JSONException {
        if (resources != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < resources.size(); i++) {
                // Each resource is stored as a JSON string, not a nested object, matching what
                // optListOfResources reads with getString.
                array.put(resources.get(i).toJSONObject().toString());
            }
            put(key, array);
        }
    }

    public void putListPairLongLong(String key, List<Pair<Long,Long>> list) throws JSONException {
        if (list != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject object = new JSONObject();
                Pair<Long, Long> pair = list.get(i);
                if (pair != null) {
                    object.put("first", pair.first);
                    object.put("second", pair.second);
                }
                // An empty object still takes up a slot, which keeps the indexes lined up with the
                // input list and marks a null pair.
                array.put(object);
            }
            put(key, array);
        }
    }

    public void putListString(String key, List<String> list) throws JSONException {
        if (list != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                // Elements go in unchanged and in list order; optArrayListString reads them back
                // with optString.
                array.put(list.get(i));
            }
            put(key, array);
        }
    }

    public void putResource(String key, Resource resource) throws JSONException {
        if (resource != null) {
            put(key, resource.toJSONObject());
        }
    }

    public void putUrl(String key, URL url) throws JSONException {
        if (url != null) {
            put(key, url.toString());
        }
    }

    /**
     * Builds a value of type T from raw bytes and may report bad input through either exception.
     */
    public static interface IObjectCreator<T> {
        T create(byte[] bytes) throws JSONException, IOException;
    }

    /**
     * Gives an object's JSON form; Resource provides a toJSONObject method, which putResource and
     * putListOfResources call.
     */
    public static interface IObjectWriter {
        JSONObject toJSONObject() throws JSONException, IOException;
    }
}
