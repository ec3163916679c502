package com.pelvaro.client.Receiver.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Creates a notification channel and builders for notifications posted on it.
 */
class NotificationHelper {

    /** Registers the channel (API 26 and later; earlier versions have no channels). */
    fun createChannel(context: Context, channelId: String, importance: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(channelId, channelId, importance))
        }
    }

    fun builder(context: Context, channelId: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channelId)
}
