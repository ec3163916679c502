/*
 * LiveData that turns false once the user has been idle for timeoutSeconds, measured from a
 * timestamp kept in the shared "HDX" preferences, so BiometricAuthHelper reads the same value.
 * onActive checks the stored time and schedules the remaining wait, onInactive cancels it, and
 * restartTimer restamps and starts a full wait.
 */
package com.pelvaro.hdx.client.util

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class InactivityTimerLiveData(context: Context, private val timeoutSeconds: Long): MutableLiveData<Boolean>() {

    private var timeoutTask: ScheduledFuture<*>? = null
    /**
     * A single thread runs the timeout tasks, which therefore post with postValue rather than
     * setValue.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val preferences = MultiprocessPreferenceHelper.getPreferences(context, "HDX")
    private val timestamp = "timestamp"

    // Emits true when no activity was recorded yet, otherwise false once timeoutSeconds have
    // passed since the last recorded activity
    override fun onActive() {
        super.onActive()

        val lastActivityTimestamp = preferences.getLong(timestamp, 0)
        if (lastActivityTimestamp == 0L) {
            setValue(true)
            return
        }

        val nowTimestamp = Date().time
        if ((nowTimestamp - lastActivityTimestamp) / 1000 >= timeoutSeconds) {
            setValue(false)
            return
        }

        timeoutTask?.cancel(true)
        // Waits only what is left: with timeoutSeconds 300 and activity 100 s ago, false is posted
        // after 200 s.
        timeoutTask = scheduler.schedule({ postValue(false) },
            timeoutSeconds - (Date().time - lastActivityTimestamp) / 1000, TimeUnit.SECONDS)
    }

    override fun onInactive() {
        super.onInactive()
        // Stops the pending timeout while nothing observes, and onActive schedules it again.
        timeoutTask?.cancel(true)
        timeoutTask = null
    }

    fun restartTimer() {
        preferences.putLong(timestamp, Date().time)
        timeoutTask?.cancel(true)
        timeoutTask = scheduler.schedule({ postValue(false) }, timeoutSeconds, TimeUnit.SECONDS)
    }

    /**
     * Only restamps; unlike restartTimer it leaves any scheduled task running on its old deadline.
     */
    fun recordActivity() {
        preferences.putLong(timestamp, Date().time)
    }
}
