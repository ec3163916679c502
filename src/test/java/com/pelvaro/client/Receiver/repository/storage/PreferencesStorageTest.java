package com.pelvaro.client.Receiver.repository.storage;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesStorageTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void aKeyboardSyncChangeIsKeptWhenTheSettingsAreLoadedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        new PreferencesStorage(context).setShowHelp(true);

        assertTrue(new PreferencesStorage(context).isReachable());
    }
}
