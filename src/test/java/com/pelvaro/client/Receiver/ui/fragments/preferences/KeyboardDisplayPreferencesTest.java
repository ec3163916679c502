/*
 * Checks that the extended-keys preference screen turns a multi-select of key names into one long
 * bitmask written through the preferences store. The screen is inflated from its XML resource and
 * wired by KeyboardDisplayPreferences.apply to a proxy store that records setLongSetting calls.
 * The key_map preference's change listener is then fired directly, twice, to show that each new
 * choice rebuilds the mask.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyboardDisplayPreferencesTest {

    @Test
    public void extendedKeysScreenStoresTheChosenKeysAsOneBitmask() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager manager = new PreferenceManager(context);
        PreferenceScreen screen = manager.inflateFromResource(context, R.xml.preferences_extendedkeysettings, null);
        Map<PreferencesContract.SettingType, Long> stored = new HashMap<>();
        // The store is a dynamic proxy: every call returns null, and only setLongSetting calls are
        // recorded, keyed by setting type, so a later write for the same type overwrites the
        // earlier one.
        PreferencesStore store = (PreferencesStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PreferencesStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setLongSetting")) stored.put((PreferencesContract.SettingType) args[0], (Long) args[1]);
                    return null;
                });

        KeyboardDisplayPreferences.apply(screen, context, store);
        MultiSelectListPreference keyMap = screen.findPreference("key_map");
        // callChangeListener runs the listener that apply installed without persisting the
        // preference's own value, so only what the listener writes is checked.
        keyMap.callChangeListener(new HashSet<>(Arrays.asList("strAlt", "strTab")));
        // The expected value is the two keys' single bits ORed: 1 | 8589934592 (bit 33) =
        // 8589934593, a value past the int range, which is why the setting is a long.
        assertEquals(Long.valueOf(1L | 8589934592L), stored.get(PreferencesContract.SettingType.ExtendedKeyboardMap));

        // A new choice replaces the old one: keys no longer chosen are cleared.
        keyMap.callChangeListener(new HashSet<>(Arrays.asList("strF1")));
        // 2048 alone shows the earlier bits were dropped, so the mask is built from the new set
        // rather than ORed into the stored one.
        assertEquals(Long.valueOf(2048L), stored.get(PreferencesContract.SettingType.ExtendedKeyboardMap));
    }
}
