/*
 * Schedules a JobInfo through the system JobScheduler, using the Context held in the root Koin
 * scope, and passes back the scheduler's result code.
 */
package com.pelvaro.authmanagerlite.common.impl

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.IJobScheduler

class CtxJobScheduler: AMLKoinComponent, IJobScheduler{
    private val scope = getKoin().rootScope
    /**
     * Resolved on the first schedule call, so a Context must be registered in Koin by then.
     */
    private val context : Context by lazy { scope.get<Context>(Context::class, null, null) }
    override fun schedule(job: JobInfo): Int {
        return (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }
}
