/*
 * Implements ILogger by writing debug and error messages to Android's Log at the matching level.
 */
package logging4

import android.util.Log
import app.callback2.ILogger

class AndroidLogger : ILogger {
    override fun debug(tag: String, message: String) {
        Log.d(tag,message)
    }

    override fun error(tag: String, message: String) {
        Log.e(tag,message)
    }
}
