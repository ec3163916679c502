package com.pelvaro.client.Receiver.logger.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Builds the report e-mail: recipients, subject, text and the attached log bundle. */
object EmailIntentBuilder {
    /**
     * A chooser over the apps that can send the mail; null when no app can, so the caller can say
     * that no e-mail app is there. Null attachment URIs are left out.
     */
    fun build(
        context: Context,
        chooserTitle: String,
        emailIntentRecipients: Array<String>,
        emailIntentSubject: String,
        emailIntentText: String,
        attachmentFileUris: List<Uri?>
    ): Intent? {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, emailIntentRecipients)
        intent.putExtra(Intent.EXTRA_SUBJECT, emailIntentSubject)
        intent.putExtra(Intent.EXTRA_TEXT, emailIntentText)
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(attachmentFileUris.filterNotNull()))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context.packageManager.queryIntentActivities(intent, 0).isEmpty()) {
            return null
        }
        return Intent.createChooser(intent, chooserTitle)
    }
}
