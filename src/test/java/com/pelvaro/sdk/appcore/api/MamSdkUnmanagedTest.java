package com.pelvaro.sdk.appcore.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelvaro.sdk.appcore.model.MamState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With no management server configured, no agent app and no Intune, the facade runs unmanaged:
 * nothing locks the app, and managed-only calls answer nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MamSdkUnmanagedTest {

    @Test
    public void picksTheUnmanagedClientWhenNothingManagesTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        MamSdk sdk = MamSdk.getInstance(context, null);

        assertEquals(MamState.MAMClientType.UNKNOWN, sdk.getMamClientType());
        assertFalse(sdk.isManaged());
        assertFalse(sdk.isAppLocked());
        assertNull(sdk.getCert(context, false));
        assertNotNull(sdk.getTunnelConfiguration());
    }
}
