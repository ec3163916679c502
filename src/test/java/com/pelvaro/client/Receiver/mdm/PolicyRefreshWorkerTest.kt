package com.pelvaro.client.Receiver.mdm

import android.app.Application
import android.os.Looper
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** The policy refresh that the settings screen enqueues, on a device no management server manages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PolicyRefreshWorkerTest {
    @Test
    fun anUnmanagedAppReportsTheRefreshAsFailed() {
        val app = RuntimeEnvironment.getApplication()
        val direct = Executor { it.run() }
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() })
        val result = PolicyRefreshWorker(app, params).startWork()
        val deadline = System.currentTimeMillis() + 60000
        while (!result.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(ListenableWorker.Result.failure(), result.get(1, TimeUnit.SECONDS))
        assertEquals(app.getString(R.string.refresh_policy_error), ShadowToast.getTextOfLatestToast())
    }
}
