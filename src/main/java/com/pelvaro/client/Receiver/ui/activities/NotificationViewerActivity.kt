/*
 * Shows a CAS alert passed in through intent extras and lets the user respond to it. On creation
 * it cancels the posted notification whose id is given in noti_id. It then fills the title, body,
 * date and device views. The action button sends a "suspicious" ResponseEvent through
 * CasEventHandler and closes the screen. The dismiss button closes it without sending anything.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import analytics.CasEventHandler
import analytics.ResponseEvent
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

/**
 * Activity used to show a CAS alert notification
 */
class NotificationViewerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra("title")
        val body = intent.getStringExtra("body")
        val action = intent.getStringExtra("action")
        val notiId = intent.getStringExtra("noti_id")
        val device = intent.getStringExtra("device")
        val dateTimeOfAccess = intent.getStringExtra("dateTimeOfAccess")

        // noti_id arrives as a string and is parsed with toInt, which throws on non-numeric text.
        // A missing id skips cancelling.
        if (notiId != null) cancelNotification(notiId.toInt())
        val target: FrameLayout = findViewById(R.id.content_frame)
        layoutInflater.inflate(R.layout.notification_viewer, target)

        findViewById<TextView>(R.id.noti_title).text = title
        findViewById<TextView>(R.id.noti_body).text = body
        // Each info field shows a bold localized label, a line break, then the extra's value. A
        // missing extra is concatenated as the text "null".
        findViewById<TextView>(R.id.date_time).text = Html.fromHtml("<b>" + applicationContext.getString(R.string.cas_alert_date_time) + "</b><br>" + dateTimeOfAccess, -1)
        findViewById<TextView>(R.id.device).text = Html.fromHtml("<b>" + applicationContext.getString(R.string.cas_alert_device) + "</b><br>" + device, -1)
        findViewById<Button>(R.id.noti_action).setOnClickListener {
            // storeId and actionId are read from the intent at click time. The device value was
            // captured in onCreate.
            CasEventHandler.sendUserResponse(intent.getStringExtra("storeId"), ResponseEvent("suspicious", intent.getStringExtra("actionId"), device))
            finish()
        }
        findViewById<Button>(R.id.noti_dismiss).setOnClickListener {
            finish()
        }
    }

    private fun cancelNotification(id: Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }
}
