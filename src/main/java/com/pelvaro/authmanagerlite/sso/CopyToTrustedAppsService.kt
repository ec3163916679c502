/*
 * Subclasses decide how one copied payload becomes a provider call. The base job reads the string
 * arrays from its extras, then on a worker thread calls postToApp once per trusted app and
 * finishes the job. Each subclass turns the array into ContentValues with PostTokenUtils and posts
 * it with SSOUtils to one path of the sibling app's TokenContentProvider.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobParameters
import android.app.job.JobService
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject

/**
 * A job that posts what SaveTokenToTrustedAppsHelper put in its extras ("token_key", and
 * "selection_args_key" for an update) to every trusted sibling app's token provider.
 */
internal abstract class CopyToTrustedAppsService : JobService(), AMLKoinComponent {
    protected val ssoUtils: SSOUtils by inject()
    protected val postTokenUtils: PostTokenUtils by inject()
    private val trustedAppsProvider: TrustedAppsProvider by inject()
    private val logger: ILogger by inject()

    abstract fun postToApp(packageName: String, params: Array<String?>, selectionArgs: Array<String>?)

    override fun onStartJob(params: JobParameters): Boolean {
        // With no token array there is no work, and returning false tells the scheduler the job is
        // already done.
        val tokens = params.extras.getStringArray("token_key") ?: return false
        val selectionArgs = params.extras.getStringArray("selection_args_key")
        Thread {
            try {
                // An exception from one app ends the loop, so the apps after it get nothing in
                // this run. Either way, the job is finished without being rescheduled.
                trustedAppsProvider.getTrustedAppsList(applicationContext).forEach { postToApp(it, tokens, selectionArgs) }
            } catch (e: Exception) {
                logger.error(javaClass.simpleName, "!@ copy to trusted apps failed $e")
            }
            jobFinished(params, false)
        }.start()
        // Returning true keeps the job alive until the thread calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}

internal class CopyDSAuthToTrustedAppsService : CopyToTrustedAppsService() {
    override fun postToApp(packageName: String, params: Array<String?>, selectionArgs: Array<String>?) {
        // When the array yields no ContentValues, nothing is posted to that app.
        postTokenUtils.getContentValuesFromDSAuthArray(params)?.let {
            ssoUtils.postTokenToApp(packageName, TokenContentProvider.PATH_TOKEN, it)
        }
    }
}

internal class CopyOAuthToTrustedAppsService : CopyToTrustedAppsService() {
    override fun postToApp(packageName: String, params: Array<String?>, selectionArgs: Array<String>?) {
        postTokenUtils.getContentValuesFromOAuthArray(params)?.let {
            ssoUtils.postTokenToApp(packageName, TokenContentProvider.PATH_OAUTH_TOKEN, it)
        }
    }
}

internal class UpdateActiveStoreToTrustedAppsService : CopyToTrustedAppsService() {
    override fun postToApp(packageName: String, params: Array<String?>, selectionArgs: Array<String>?) {
        postTokenUtils.getContentValuesFromUpdateActiveStoreArray(params)?.let {
            // The selection args pick the store. The receiving provider clears isActiveStore on
            // all users before setting it on the matching ones.
            ssoUtils.postUpdateToApp(packageName, TokenContentProvider.PATH_ACTIVE_STORE, it, "storeUrl=?", selectionArgs)
        }
    }
}
