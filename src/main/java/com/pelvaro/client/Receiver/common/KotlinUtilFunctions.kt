package com.pelvaro.client.Receiver.common

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Helper function to launch a coroutine
 */
fun launchGlobalCoroutine(action: () -> Unit): Job = GlobalScope.launch {
    // Runs on GlobalScope, so the job is not cancelled with any caller's lifecycle; cancel the
    // returned Job to stop it.
    action()
}
