/*
 * Opens the URI in WebViewActivity instead of a Custom Tab, passing the URL as a string along with
 * the auth type and store URL as extras.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvaro.authmanagerlite.data.model.AuthType

class WebViewFallback : CustomTabFallback {
    override fun openUri(context: Context, uri: Uri, authType:AuthType, storeUrl: String) {
        val intent = Intent(context, WebViewActivity::class.java)
        // NEW_TASK lets startActivity work when the context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("web_view_url", uri.toString())
        intent.putExtra("auth_type", authType)
        intent.putExtra("extra_store_url", storeUrl)

        context.startActivity(intent)
    }
}
