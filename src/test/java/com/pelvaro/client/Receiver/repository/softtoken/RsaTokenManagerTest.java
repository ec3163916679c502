/*
 * Builds the token manager on the test app, where no token has been imported. It expects hasTokens
 * to be false and both the serial and the expiration text to equal the no-token string.
 * deleteToken must then return normally with nothing stored, and a newly built manager must still
 * find no token.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The soft token settings read the device's RSA token store; with no token imported they say so.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RsaTokenManagerTest {

    @Test
    public void withoutAnImportedTokenTheSettingsShowThatNoneIsInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RsaTokenManager manager = new RsaTokenManager(app);

        assertFalse(manager.hasTokens());
        // The expected text is resolved from resources rather than hard-coded.
        String none = app.getString(R.string.strRSANoTokenFound);
        assertEquals(none, manager.getSerialOrMessage());
        assertEquals(none, manager.getExpirationText());
        manager.deleteToken();
        // A new manager is built so the check does not go through the one that ran the delete.
        assertFalse(new RsaTokenManager(app).hasTokens());
    }
}
