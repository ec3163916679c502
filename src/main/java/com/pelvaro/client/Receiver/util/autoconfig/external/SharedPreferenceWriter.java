/*
 * Adapts a SharedPreferences.Editor to the PreferenceWriter interface so preference values can be
 * staged under string keys and then persisted. Each put call forwards to the editor, and nothing
 * is stored until commit is called; the adapter is held only so callers can get it back.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.content.SharedPreferences;

import com.pelvaro.client.Receiver.util.autoconfig.PreferenceAdapter;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceWriter;

import java.util.Set;

/**
 * Boxed parameters are unboxed when forwarded, so a null Boolean, Float, Integer or Long throws a
 * NullPointerException.
 */
public class SharedPreferenceWriter implements PreferenceWriter {
    private final SharedPreferences.Editor mEditor;
    private final PreferenceAdapter adapter;

    public SharedPreferenceWriter(SharedPreferences.Editor mEditor, PreferenceAdapter adapter) {
        this.mEditor = mEditor;
        this.adapter = adapter;
    }

    /**
     * Writes every staged change synchronously through Editor.commit and returns its success flag.
     */
    @Override
    public boolean commit() {
        return mEditor.commit();
    }

    @Override
    public PreferenceAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void putBoolean(String key, Boolean value) {
        mEditor.putBoolean(key, value);
    }

    @Override
    public void putFloat(String key, Float value) {
        mEditor.putFloat(key, value);
    }

    @Override
    public void putInt(String key, Integer number) {
        mEditor.putInt(key, number);
    }

    @Override
    public void putLong(String key, Long value) {
        mEditor.putLong(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mEditor.putString(key, value);
    }

    @Override
    public void putStringSet(String key, Set<String> values) {
        mEditor.putStringSet(key, values);
    }
}
