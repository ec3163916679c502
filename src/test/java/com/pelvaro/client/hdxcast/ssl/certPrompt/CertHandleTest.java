package com.pelvaro.client.hdxcast.ssl.certPrompt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The untrusted hub warning and the answer it gives the waiting connection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CertHandleTest {

    @Test
    public void closingTheWarningWithTheBackKeyAnswersCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<PromptResponseType> answers = new ArrayList<>();
        new CertHandle(activity, activity.getLayoutInflater(), answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PromptResponseType.USER_CANCEL), answers);
    }
}
