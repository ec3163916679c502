package com.pelvaro.authmanagerlite.sso

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.IJobScheduler
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.get
import org.koin.core.inject

/**
 * A job that does one change for this app and its trusted sibling apps: a step before the
 * server (on the main thread), the server call, then this app's own data, then the trusted apps.
 */
abstract class CallSelfAndTrustedAppsService : JobService(), AMLKoinComponent {

    protected val logger: ILogger by inject()
    protected val appContext: Context get() = applicationContext
    protected val context: Context get() = applicationContext

    abstract fun actionBeforeServer(data: String)
    abstract fun actionServer(data: String): Boolean
    abstract fun actionSelf(data: String)
    abstract fun actionTrustedApps(data: String)

    override fun onStartJob(params: JobParameters): Boolean {
        val data = params.extras.getString(DATA_KEY) ?: ""
        actionBeforeServer(data)
        Thread {
            try {
                val serverDone = actionServer(data)
                logger.debug(javaClass.simpleName, "!@ server step done: $serverDone")
                actionSelf(data)
                actionTrustedApps(data)
            } catch (e: Exception) {
                logger.error(javaClass.simpleName, "!@ job failed $e")
            }
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false

    companion object : AMLKoinComponent {
        private const val DATA_KEY = "data"

        /** Schedules the service named className with data; gives the scheduler's result code. */
        fun enqueue(data: String, jobId: Int, className: String): Int {
            val context: Context = get()
            val extras = PersistableBundle()
            extras.putString(DATA_KEY, data)
            val job = JobInfo.Builder(jobId, ComponentName(context, className))
                    .setExtras(extras)
                    .setOverrideDeadline(0)
                    .build()
            return get<IJobScheduler>().schedule(job)
        }

        fun enqueueWork(data: String, jobId: Int, className: String): Int = enqueue(data, jobId, className)
    }
}
