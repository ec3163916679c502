/*
 * Builds MdmUtils through MdmSdkFactory with chosen app restrictions and checks which execution
 * profile it reports and what its setup check returns. The restrictions are set on Robolectric's
 * shadow RestrictionsManager before each MdmUtils is created.
 */
package com.pelvaro.mdm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.pelvaro.client.Receiver.mdm.MdmLogger;
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode;
import com.pelvaro.mdm.api.enums.EnrollmentMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** The MDM setup check as AndroidUtil and the presenters build it (MdmSdkFactory.createMdmUtils). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdmUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MdmUtils mdmUtils(Bundle restrictions) {
        // Restrictions must be in place before createMdmUtils is called, since each test gets a
        // new MdmUtils built from the current bundle.
        RestrictionsManager manager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
        return new MdmSdkFactory().createMdmUtils(app, MdmLogger.INSTANCE);
    }

    @Test
    public void unmanagedDeviceWithoutEnrollmentModeMeetsSetup() {
        // An empty bundle means no enrollment mode and no device id.
        MdmUtils mdm = mdmUtils(new Bundle());
        assertEquals(AndroidEnterpriseProfileMode.PERSONAL, mdm.getCurrentExecutionProfile().getMode());
        // assertSame works here because Success is a single shared instance.
        assertSame(SetupRequirementResult.Success.INSTANCE, mdm.ensureSetupRequirements());
    }

    @Test
    public void requiredWorkProfileOnPersonalDeviceIsAMismatch() {
        Bundle restrictions = new Bundle();
        // The value "WorkProfile" is expected to map to EnrollmentMode.WORK_PROFILE.
        restrictions.putString("citrix.mdm.enroll.mode", "WorkProfile");
        restrictions.putString("citrix.mdm.deviceId", "device-1");
        MdmUtils mdm = mdmUtils(restrictions);
        // The mismatch result is compared with equals and holds the required mode first and the
        // current profile mode second.
        assertEquals(new SetupRequirementResult.EnrollmentModeMismatch(EnrollmentMode.WORK_PROFILE, AndroidEnterpriseProfileMode.PERSONAL),
                mdm.ensureSetupRequirements());
        assertEquals(true, mdm.isMamSetupApp());
    }
}
