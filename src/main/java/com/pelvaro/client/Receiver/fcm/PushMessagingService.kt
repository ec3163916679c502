package com.pelvaro.client.Receiver.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.ui.activities.NotificationViewerActivity

/**
 * Receives the push messages of CAS alerts: each message's data is posted as a notification on the
 * default channel, whose tap opens NotificationViewerActivity with that data. The notification's
 * id is the message's noti_id, by which the screen cancels it; a message without one is posted
 * under id 0 and stays after the screen opens.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val id = data["noti_id"]?.toInt() ?: 0
        val intent = Intent(this, NotificationViewerActivity::class.java)
        for (name in EXTRAS) intent.putExtra(name, data[name])
        val notification = NotificationCompat.Builder(this, NotificationBuilderHelper.DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }

    companion object {
        /** The extras that NotificationViewerActivity reads. */
        private val EXTRAS = arrayOf("title", "body", "action", "noti_id", "device", "dateTimeOfAccess", "storeId", "actionId")
    }
}
