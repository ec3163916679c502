package com.pelvaro.client.Receiver.logger

import koin.context.KoinTestReset
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider
import com.pelvaro.client.Receiver.logger.utils.EmailIntentBuilder
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModel
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sending a report packs the logs into the bundle that the mail to support attaches. */
@RunWith(RobolectricTestRunner::class)
class ComposeIssueTest {
    @After
    fun stop() = KoinTestReset.stop()

    /** Robolectric's package manager has no icon for an app until one is given; a device has one. */
    private fun withIcon() = RuntimeEnvironment.getApplication().let {
        shadowOf(it.packageManager).setApplicationIcon(it.packageName, ColorDrawable())
    }

    @Test
    fun sendingPacksTheLogBundleAndTheMailAttachesIt() {
        val app = RuntimeEnvironment.getApplication()
        withIcon()
        val viewModel = ComposeIssueViewModel(LoggerDataSource())
        viewModel.initialize(app.packageName)
        viewModel.onSendClicked()
        val deadline = System.currentTimeMillis() + 60000
        while (viewModel.uriLiveData.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val bundle = viewModel.uriLiveData.value
        assertEquals(WorxHomeLogProvider.buildLogUri(), bundle)
        app.contentResolver.query(bundle!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("SupportBundle.zip", it.getString(0))
        }

        val mailApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Compose" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), mailApp)
        val chooser = EmailIntentBuilder.build(app, "Send with", LoggerDataSource.supportEmails,
            viewModel.composeDataLiveData.value!!.subject, "text", listOf(bundle))!!
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(arrayListOf(bundle), mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun sendWaitsForADescriptionThatIsNotBlank() {
        withIcon()
        val viewModel = ComposeIssueViewModel(LoggerDataSource())
        viewModel.initialize(RuntimeEnvironment.getApplication().packageName)
        viewModel.onValueChanged(ReportIssuePositions.DESCRIPTION.position, "   ")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, viewModel.sendEnabled.value)
        viewModel.onValueChanged(ReportIssuePositions.DESCRIPTION.position, "It stops at sign-in")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, viewModel.sendEnabled.value)
    }
}
