package com.pelvaro.authmanagerlite.common.contracts

import android.app.job.JobInfo

/** Schedules the auth manager's background jobs; returns the JobScheduler result code. */
interface IJobScheduler {
    fun schedule(job: JobInfo): Int
}
