/*
 * Creates the default channel for push notifications, named from a string resource and set to
 * default importance.
 */
package com.pelvaro.client.Receiver.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

/**
 * Sets up the notification channel that the app's push notifications are posted on.
 */
class NotificationBuilderHelper @JvmOverloads constructor(private val context: Context? = null) {

    /**
     * The channel's name comes from the context passed to this call.
     */
    fun createDefaultNotificationChannel(context: Context, notificationManager: NotificationManager) {
        val channel = NotificationChannel(
            DEFAULT_CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Calling this again with the same ID makes no second channel, because Android keeps one
        // channel per ID and updates its name.
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        const val DEFAULT_CHANNEL_ID = "default_notification_channel"
    }
}
