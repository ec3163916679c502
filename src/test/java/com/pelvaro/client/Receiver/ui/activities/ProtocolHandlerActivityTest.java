package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A receiver:// link reaches its presenter, and what the presenter refuses shows on the screen. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHandlerActivityTest {
    @After public void stop() { koin.context.KoinTestReset.stop(); }

    @Test
    public void aLinkOfUnknownActionShowsWhyItIsRefused() throws Exception {
        // NO_WRAP keeps the encoding on one line, so no line break ends up inside the URI path.
        String query = Base64.encodeToString("action=print&ticket=T1".getBytes(), Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("receiver://127.0.0.1:1/Citrix/Store/x/" + query));
        ProtocolHandlerActivity activity = Robolectric.buildActivity(ProtocolHandlerActivity.class, link).setup().get();
        TextView status = activity.findViewById(R.id.splash_status);
        // Up to 50 rounds of 100 ms, about 5 seconds. Each sleep gives other threads time, and
        // idling the main looper then runs whatever they posted to it.
        for (int i = 0; i < 50 && "Loading…".contentEquals(status.getText()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The refused action's value from the query, print, appears in the message.
        assertEquals("Invalid Action : print", status.getText().toString());
    }
}
