/*
 * Activity that only inflates a fixed layout into the content_frame container and has no behaviour
 * of its own.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.os.Bundle
import android.widget.FrameLayout
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

class EmptyTestActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is looked up after super.onCreate returns. The inflate call then attaches
        // the new views to it.
        val target : FrameLayout = findViewById(R.id.content_frame);
        layoutInflater.inflate(R.layout.empty_test_activity_layout, target);
    }
}
