/*
 * Receives the OIDC redirect and passes the incoming URI to CustomChromeTabLauncherActivity
 * through its launch intent. It then finishes at once, so it leaves nothing on the back stack.
 */
package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

internal class OIDCRedirectActivity : AppCompatActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(
            CustomChromeTabLauncherActivity.createLaunchIntent(
                this,
                this.getIntent().getData()
            )
        )
        finish()
    }
}
