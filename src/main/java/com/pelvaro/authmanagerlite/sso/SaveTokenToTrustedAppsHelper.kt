/*
 * Schedules background jobs that pass token data to trusted apps. Each public method packs string
 * arrays from PostTokenUtils into a PersistableBundle and wraps it in a JobInfo aimed at one
 * JobService class. It then submits the job through the injected IJobScheduler and logs the
 * result. The three methods share the backoff and deadline settings and differ only in job id,
 * target service and bundle contents.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobInfo
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.contracts.IJobScheduler
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import org.koin.core.inject

class SaveTokenToTrustedAppsHelper : AMLKoinComponent {

    private val tag = "SaveTokenToTrustedAppsHelper"
    /**
     * A zero override deadline lets each job run as soon as possible, even if other constraints
     * are unmet. The shown code never changes it.
     */
    private var OVERRIDE_DEADLINE_FOR_TASK = 0L

    private val context: Context by inject()
    private val logger: ILogger by inject()
    private val jobScheduler: IJobScheduler by inject()
    private val postTokenUtils: PostTokenUtils by inject()

    fun publishOAuthTokenToTrustedApps(oidcDbParam: OIDCDbDataParams) {

        val params = PersistableBundle().apply {
            putStringArray("token_key", postTokenUtils.getOAuthTokenArray(oidcDbParam))
        }

        val componentName = ComponentName(context, CopyOAuthToTrustedAppsService::class.java)
        // Scheduling again with id 2 replaces any pending job with that id. Linear backoff retries
        // a failed job after 30 s, 60 s, 90 s and so on.
        val task = JobInfo.Builder(2, componentName)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(params)
                .setOverrideDeadline(OVERRIDE_DEADLINE_FOR_TASK)
                .build()

        // The schedule result is only logged, so a failed submission is not retried here.
        val result = jobScheduler.schedule(task)
        logger.debug(tag, "!@ scheduled token service ? $result")
    }

    fun publishUpdateActiveStoreToTrustedApps(url: String) {

        val params = PersistableBundle().apply {
            putStringArray("token_key", postTokenUtils.getUpdateActiveStoreArray())
            // The selection arguments come from the url and travel under a separate key from the
            // token array.
            putStringArray("selection_args_key", postTokenUtils.getSelectionArgsFromUpdateActiveStore(url))
        }

        val componentName = ComponentName(context, UpdateActiveStoreToTrustedAppsService::class.java)
        // Ids 1, 2 and 4 differ, so the three kinds of job never replace each other.
        val task = JobInfo.Builder(4, componentName)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(params)
                .setOverrideDeadline(OVERRIDE_DEADLINE_FOR_TASK)
                .build()

        val result = jobScheduler.schedule(task)
        logger.debug(tag, "!@ scheduled token service ? $result")
    }

    fun publishDSAuthTokenToTrustedApps(userId: String, authChallenge: AuthChallenge, storeUrl: String, oldChallenge: AuthChallenge?, requestTokenResponse: RequestTokenResponse) {

        val params = PersistableBundle().apply {
            // The token is always published as TokenType.PRIMARY. oldChallenge may be null and is
            // passed through unchanged.
            putStringArray("token_key", postTokenUtils.getDSAuthTokenArray(userId, authChallenge, oldChallenge, requestTokenResponse, TokenType.PRIMARY, storeUrl))
        }

        val componentName = ComponentName(context, CopyDSAuthToTrustedAppsService::class.java)
        val task = JobInfo.Builder(1, componentName)
                .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(params)
                .setOverrideDeadline(OVERRIDE_DEADLINE_FOR_TASK)
                .build()

        val result = jobScheduler.schedule(task)
        logger.debug(tag, "!@ scheduled dsauth service ? $result")
    }

}
