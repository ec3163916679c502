/*
 * Checks BrowserView's error handling by building a frame with a BrowserWebView child in code. The
 * test calls onFinishInflate itself, drives the page callbacks directly and reads which views
 * show.
 */
package com.pelvaro.browserview.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The frame of the in-app web window: a page that fails gives way to the error view, whose retry reloads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrowserViewTest {

    @Test
    public void failedPageShowsErrorAndRetryReloadsIt() {
        Context context = RuntimeEnvironment.getApplication();
        BrowserView frame = new BrowserView(context);
        BrowserWebView page = new BrowserWebView(context);
        frame.addView(page);
        // The frame is built in code rather than inflated, so the test calls this itself after the
        // child is added.
        frame.onFinishInflate();

        frame.onPageStarted("http://127.0.0.1:8080/apps");
        assertTrue(frame.isLoading());
        // The disconnected error maps to the no-internet title with a retry button.
        frame.onPageError("net::ERR_INTERNET_DISCONNECTED");

        View retry = frame.findViewById(R.id.error_view_retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The page is INVISIBLE rather than GONE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(context.getString(R.string.no_internet_title),
                ((TextView) frame.findViewById(R.id.error_view_title)).getText().toString());

        retry.performClick();
        // The shadow counts reload calls: one click gives exactly one reload.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertEquals(View.VISIBLE, page.getVisibility());

        // Other failures show their code instead of retry; a finished page ends the loading state.
        frame.onPageError("net::ERR_NAME_NOT_RESOLVED");
        // A name-resolution failure shows the code button instead.
        assertEquals(View.VISIBLE, frame.findViewById(R.id.error_view_code_button).getVisibility());
        frame.onPageFinished("http://127.0.0.1:8080/apps");
        assertFalse(frame.isLoading());
    }
}
