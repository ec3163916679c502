/*
 * Writes logger level 5 and output 1 through the diagnostics provider built for the test app's own
 * package, then reads the settings back. runBlocking gives the provider calls a coroutine to run
 * in.
 */
package com.pelvaro.client.Receiver.logger

import android.app.Application
import com.pelvaro.client.Receiver.logger.data.LogSettings
import com.pelvaro.client.Receiver.logger.providers.MAMAppLogProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The log settings screen changes an app's logger level and output through the app's diagnostics provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogSettingsTest {
    @Test
    fun changesTheAppsLoggerSettings() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val provider = MAMAppLogProvider(app, app.packageName)
        assertTrue(provider.updateLogSettings(LogSettings(defaultLoggerLevel = 5, defaultLoggerOutput = 1)))
        // Equality requires both values written above to come back unchanged.
        assertEquals(LogSettings(5, 1), provider.fetchAppLogsParams())
    }
}
