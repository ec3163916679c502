/*
 * Sends added entries to Android's debug log and removed entries to the error log.
 */
package logging4

import android.util.Log
import app.callback2.StringPairListener

class AndroidLogger : StringPairListener {
    override fun onEntryAdded(tag: String, message: String) {
        Log.d(tag,message)
    }

    override fun onEntryRemoved(tag: String, message: String) {
        Log.e(tag,message)
    }
}
