/*
 * Appends timestamped event lines to a text file under the app's external files directory, from a
 * queued background service. Callers use logEvent or logEventWithTimestamp, which check a settings
 * flag, prefix the text with a formatted time and enqueue an intent. onHandleWork then hands the
 * extra to saveEvent, which prints it through the writer chain that onCreate opened in append
 * mode. onDestroy flushes and closes that chain. If storage is unavailable or opening fails,
 * printWriter stays null and events go only to the logs.
 */
package com.pelvaro.client.Receiver.util

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.core.app.JobIntentService
import com.pelvaro.hdx.client.gui.ReceiverConfigManager
import org.apache.commons.io.FilenameUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * An [JobIntentService] subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
class FileLoggerService : JobIntentService() {

    /**
     * The three writers wrap each other, PrintWriter over BufferedWriter over FileWriter, and all
     * stay null when onCreate cannot open the file.
     */
    private var fileWriter: FileWriter? = null
    private var bufferedWriter: BufferedWriter? = null
    private var printWriter: PrintWriter? = null
    private val eventLogBaseName = "CWA-Event-Log"
    private val fileExtension = ".txt"
    /**
     * onCreate keeps only the last segment, CWA, via FilenameUtils.getName, so the Downloads
     * prefix never reaches the path.
     */
    private val logDirectory = Environment.DIRECTORY_DOWNLOADS + File.separator + "CWA"

    private fun saveEvent(event: String?) {
        event?.let {
            AppLog.debug(TAG, "saveEvent:$it")
            println("saveEvent:$it")
            // The null-aware call drops the line when no file is open; PrintWriter reports write
            // errors through its error flag instead of throwing.
            printWriter?.println(it)
        }
    }

    override
    fun onHandleWork(intent: Intent) {
        // Null when the intent lacks the extra, in which case saveEvent writes nothing.
        val data = intent.getStringExtra(EXTRA_DATA)
        saveEvent(data)
    }

    override fun onCreate() {
        super.onCreate()
        if (isExternalStorageWritable && !isExternalStorageReadOnly) {
            val dirPath = File(getExternalFilesDir(null), FilenameUtils.getName(logDirectory))
            //if not exists directory then create
            if (!dirPath.exists()) {
                dirPath.mkdirs()
            }
            // getName strips any directory part from the stored suffix, so the file stays inside
            // dirPath; a suffix of _1 gives CWA-Event-Log_1.txt.
            val fileName = FilenameUtils.getName(eventLogBaseName + SecurePrefs.getInstance().getString("eventLogFileSuffix",
                    "") + fileExtension)
            val myFilePath = File(dirPath, fileName)
            AppLog.info(TAG, "Event Log FilePath:" + myFilePath.absolutePath)
            println("Event Log FilePath:" + myFilePath.absolutePath)
            try {
                // Append mode keeps events from earlier service runs in the same file.
                fileWriter = FileWriter(myFilePath, true)
                bufferedWriter = BufferedWriter(fileWriter!!)
                printWriter = PrintWriter(bufferedWriter!!)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else {
            AppLog.error(TAG, "Can't create event file due to unavailability of external storage")
            println("Can't create event file due to unavailability of external storage")
        }
    }

    override fun onDestroy() {
        try {
            // Checking printWriter alone is enough because the writers are set together; closing
            // bufferedWriter also closes the FileWriter beneath it.
            if (printWriter != null) {
                printWriter!!.flush()
                bufferedWriter!!.flush()
                bufferedWriter!!.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        private val ACTION_LOG = "com.pelvaro.client.Receiver.action.log"
        private val EXTRA_DATA = "com.pelvaro.client.Receiver.extra.DATA"
        private val TAG = "FileLogger"
        /**
         * SimpleDateFormat is not thread-safe, so every use below locks on it; SS is milliseconds
         * padded to at least two digits, so 5 ms prints as 05.
         */
        private val DATE_FORMAT = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss:SS")

        /**
         * Formats a caller-supplied epoch-millisecond time rather than the current time.
         */
        private fun formatTimestamp(timestamp: Long): String {
            val currentDate = Date(timestamp)
            val strDate = synchronized(DATE_FORMAT) { DATE_FORMAT.format(currentDate) }
            AppLog.debug(TAG, strDate)
            return strDate
        }

        private fun currentTimestamp(): String {
            val currentDate = Calendar.getInstance().time
            val strDate = synchronized(DATE_FORMAT) { DATE_FORMAT.format(currentDate) }
            AppLog.debug(TAG, strDate)
            return strDate
        }

        /* Checks if external storage is available for read and write */
        private val isExternalStorageWritable: Boolean
            get() = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

        /* Checks if external storage is mounted read-only */
        private val isExternalStorageReadOnly: Boolean
            get() = Environment.MEDIA_MOUNTED_READ_ONLY == Environment.getExternalStorageState()

        /**
         * Starts this service to write the given data, prefixed with the current time, to the event log.
         * If the service is already performing a task this action will be queued.
         */
        fun logEvent(context: Context, data: String) {
            // With the setting off, nothing is queued and the event is dropped.
            if (ReceiverConfigManager.getSettings().fileLogger) {
                val intent = Intent(context, FileLoggerService::class.java)
                intent.action = ACTION_LOG
                intent.putExtra(EXTRA_DATA, currentTimestamp() + ": " + data)
                // Both entry points use job id 100, since JobIntentService expects one fixed id
                // per service class.
                enqueueWork(context, FileLoggerService::class.java, 100, intent)
            } else {
                AppLog.info(TAG, "FileLogger Disabled")
            }
        }

        /**
         * Same as logEvent, but stamps the line with the given time, for events recorded earlier
         * than they are logged.
         */
        fun logEventWithTimestamp(context: Context, data: String, timestamp: Long) {
            if (ReceiverConfigManager.getSettings().fileLogger) {
                val intent = Intent(context, FileLoggerService::class.java)
                intent.action = ACTION_LOG
                intent.putExtra(EXTRA_DATA, formatTimestamp(timestamp) + ": " + data)
                enqueueWork(context, FileLoggerService::class.java, 100, intent)
            } else {
                AppLog.info(TAG, "FileLogger Disabled")
            }
        }
    }

}
