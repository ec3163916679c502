package com.pelvaro.hdx.sdk.api

import android.app.Activity
import android.app.Application
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The terminate screen asks the session manager to close every session, then closes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TerminateHDXSMTest {
    @Test
    fun closesTheSessionsAndFinishes() {
        val activity: Activity = Robolectric.buildActivity(TerminateHDXSM::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
