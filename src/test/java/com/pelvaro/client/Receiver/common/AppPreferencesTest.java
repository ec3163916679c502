/*
 * Checks AppPreferences' encrypted strings. A value put encrypted lands under the same key in the
 * default shared preferences, differs from the plaintext and reads back decrypted. A value put
 * plain, or put as null, reads back as the caller's default.
 */
package com.pelvaro.client.Receiver.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppPreferencesTest {

    @Test
    public void encryptedValuesReadBackAndAreNotStoredPlain() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences preferences = new AppPreferences(context);
        preferences.putEncryptedString("sharedPrefCustomerId", "customer-42");

        // A raw read that bypasses AppPreferences, showing what is actually stored.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("sharedPrefCustomerId", null);
        assertNotNull(stored);
        assertNotEquals("customer-42", stored);
        assertEquals("customer-42", preferences.getEncryptedString("sharedPrefCustomerId", null));

        // A value stored plain can't be decrypted and reads as the default.
        preferences.putString("sharedPrefUserId", "plain");
        assertEquals("none", preferences.getEncryptedString("sharedPrefUserId", "none"));
        // After a null put, the encrypted read also returns the default.
        preferences.putEncryptedString("sharedPrefCustomerId", null);
        assertEquals("none", preferences.getEncryptedString("sharedPrefCustomerId", "none"));
    }
}
